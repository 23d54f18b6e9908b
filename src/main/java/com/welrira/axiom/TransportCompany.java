/*
 * Edits, loads, saves and deletes one transport company row, picking its table and its extra
 * fields from the kind passed to the constructor. init() fills the lookup lists and clears the
 * form, find() loads a row, save() writes it, and modified() compares the screen with the values
 * kept at the last load or save. Values travel between the screen and the database as a String
 * array in allFields order; getFields() chooses the columns this kind actually uses. The main
 * address panel, the other addresses, the contacts and any charges table load and save themselves
 * with this company's ID, once the company row is read or written. deleteTransportCompany removes
 * a company and its dependent rows without needing a panel.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Title:		TransportCompany
 * Description:	Edit panel for one transport company: a shipping company, a pallet service company or
 *				a courier (kind, the table's place in Params.entityTable, which is also the ParentType
 *				of its contacts). It holds the name, main address, telephone, fax and e-mail, the other
 *				addresses and the contacts; a shipping company also its address type, currency,
 *				purchase order e-mail settings and costs (ShippingCompanyCosts), a pallet service
 *				company its items per pallet and tariff. save() does not commit: the TransportCompany-
 *				Details dialog does.
 */
class TransportCompany extends JPanel {

    /**
     * Indexes into Params.entityTable that also select which extra fields, tabs and charges table
     * the panel has; any other kind gets only the common fields and no charges table.
     */
    static final int SHIPPING_COMPANY = 2;
    static final int PALLET_SERVICE_COMPANY = 5;
    static final int COURIER = 6;

    /**
     * The dialog that saves the record and steps to the previous or next one for moveRecord.
     */
    private CompanyDetails parent;
    private JFrame parentFrame;
    private int kind;
    private String tableName;
    /**
     * 0 while the form holds a new, unsaved company; set by find when a row is found and by save
     * on insert.
     */
    private long companyID;
    /**
     * ID of the main address row, read with the company in find and replaced by address.save() in
     * save before the company row is written.
     */
    private long addressID;
    private JButton previous = new JButton(Images.upIcon);
    private JButton next = new JButton(Images.downIcon);
    private TextField companyName = new TextField(50);
    private AutoCompleteComboBox addressType = new AutoCompleteComboBox(new Vector());
    private AddressDetails address;
    private TextField phoneNumber = new TextField(15);
    private TextField faxNumber = new TextField(15);
    private TextField emailAddress = new TextField(25);
    private AutoCompleteComboBox currency = new AutoCompleteComboBox(new Vector());
    private TextField emailPurchaseOrderTo = new TextField(60);
    private TextField emailPurchaseOrderCC = new TextField(60);
    private TextField emailedPurchaseOrderDirectory = new TextField(60);
    private NumberField num6PackItemsPerPallet = new NumberField(5);
    private NumberField num12PackItemsPerPallet = new NumberField(5);
    private EntityAddresses otherAddresses;
    private EntityContacts contacts;
    /**
     * The shipping company's costs or the pallet service company's tariff; null for a courier.
     */
    private DetailTable charges;
    /**
     * Parallel lists filled by getList: the name at index i belongs to the ID at index i, and
     * index 0 is always ID 0 with a blank name.
     */
    private Vector<Integer> addressTypeIDs = new Vector<Integer>();
    private Vector<String> addressTypeNames = new Vector<String>();
    /**
     * Parallel lists for the currency combo box, kept in step the same way as the address type
     * lists.
     */
    private Vector<Integer> currencyIDs = new Vector<Integer>();
    private Vector<String> currencyCodes = new Vector<String>();
    /**
     * The fields as last loaded or saved; modified() compares the screen with them.
     */
    private String[] savedValues;

    /**
     * Builds the child panels before setupPanel lays them out, because setupPanel places charges
     * and the tables directly. The 24 or 19 passed to AddressDetails depends only on the Mac
     * look-and-feel check.
     */
    TransportCompany(CompanyDetails parentDetails, JFrame parentPanelFrame, boolean showNavigation, int kind) {

        parent = parentDetails;
        parentFrame = parentPanelFrame;
        this.kind = kind;
        tableName = Params.entityTable[kind];
        // The link tables are named after the main table: tblCourier -> tblCourierAddress, CourierID.
        String keyField = tableName.substring(3) + "ID";
        address = new AddressDetails(this, parentFrame, ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) ? 24 : 19);
        otherAddresses = new EntityAddresses(this, parentFrame, tableName + "Address", keyField, false);
        contacts = new EntityContacts(this, parentFrame, tableName + "Contact", keyField, (byte) kind);
        if (kind == SHIPPING_COMPANY) {
            charges = new ShippingCompanyCosts(this, parentFrame);
        } else if (kind == PALLET_SERVICE_COMPANY) {
            charges = new PalletServiceCompanyTariff(this, parentFrame);
        }
        setupPanel(showNavigation);

    }

    /**
     * The previous and next buttons are added only when showNavigation is true. Even then they
     * stay disabled until find enables them, since clear turns both off.
     */
    private void setupPanel(boolean showNavigation) {

        previous.setPreferredSize(new Dimension(22, 22));
        previous.setToolTipText("Previous record");
        previous.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                moveRecord(true);
            }
        });
        next.setPreferredSize(new Dimension(22, 22));
        next.setToolTipText("Next record");
        next.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                moveRecord(false);
            }
        });

        // Both lookup combo boxes get the same setup; their lists stay empty until init runs
        // getList.
        for (AutoCompleteComboBox comboBox : new AutoCompleteComboBox[] {addressType, currency}) {
            comboBox.setEditable(true);
            comboBox.setBackground(Color.white);
            comboBox.setFont(comboBox.getFont().deriveFont(Font.PLAIN));
            comboBox.setStrict(true);
            comboBox.setPreferredSize(new Dimension(200, 20));
        }

        //    Name and navigation
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row0Panel.add(new JLabel("Name:"));
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(companyName);
        if (showNavigation) {
            row1Panel.add(new JLabel("    "));
            row1Panel.add(previous);
            row1Panel.add(next);
        }
        Box titleBox = Box.createVerticalBox();
        titleBox.add(row0Panel);
        titleBox.add(Box.createVerticalStrut(2));
        titleBox.add(row1Panel);
        titleBox.add(Box.createVerticalStrut(5));
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox);

        //    Tabs
        JTabbedPane companyPane = new JTabbedPane();
        // Tab order is Main Address and Other Addresses for every kind, then Details plus Costs or
        // Tariff only for the two kinds that have charges.
        companyPane.add("Main Address", setupMainAddressPanel());
        companyPane.add("Other Addresses", setupTablePanel(otherAddresses, null));
        if (kind == SHIPPING_COMPANY) {
            companyPane.add("Details", setupFieldsPanel(new String[] {"Currency:", "Email PO to:", "Email PO CC:", "PO directory:"},
                    new JComponent[] {currency, emailPurchaseOrderTo, emailPurchaseOrderCC, emailedPurchaseOrderDirectory}));
            companyPane.add("Costs", charges);
        } else if (kind == PALLET_SERVICE_COMPANY) {
            companyPane.add("Details", setupFieldsPanel(new String[] {"6 pack items per pallet:", "12 pack items per pallet:"},
                    new JComponent[] {num6PackItemsPerPallet, num12PackItemsPerPallet}));
            companyPane.add("Tariff", charges);
        }

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(titlePanel, BorderLayout.NORTH);
        topPanel.add(companyPane, BorderLayout.CENTER);

        JPanel contactsPanel = setupTablePanel(contacts, " Contacts ");

        // The contacts stay visible below the tabs, whichever tab is open.
        setLayout(new BorderLayout(0, 10));
        add(topPanel, BorderLayout.CENTER);
        add(contactsPanel, BorderLayout.SOUTH);
        setBorder(new EmptyBorder(5, 5, 5, 5));

    }

    /**
     * The address type selector appears only for a shipping company; the address, telephone, fax
     * and e-mail appear for all kinds.
     */
    private JPanel setupMainAddressPanel() {

        Box addressBox = Box.createVerticalBox();
        if (kind == SHIPPING_COMPANY) {
            JPanel addressTypePanel = new JPanel();
            addressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            addressTypePanel.add(new JLabel("Address type: "));
            addressTypePanel.add(addressType);
            addressBox.add(addressTypePanel);
            addressBox.add(Box.createVerticalStrut(5));
        }
        addressBox.add(address);
        addressBox.add(Box.createVerticalStrut(5));
        addressBox.add(setupFieldsPanel(new String[] {"Telephone:     ", "Fax: ", "Email: "},
                new JComponent[] {phoneNumber, faxNumber, emailAddress}));

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(0, 0));
        detailsPanel.add(addressBox, BorderLayout.NORTH);
        detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return detailsPanel;

    }

    /**
     * Labels in one column beside their fields.
     */
    private JPanel setupFieldsPanel(String[] labels, JComponent[] fields) {

        JPanel labelsPanel = new JPanel();
        // labels and fields must be the same length, since fields[i] is read for each label; the
        // different vertical gaps (7 and 3) help each label line up with its field's row.
        labelsPanel.setLayout(new GridLayout(labels.length, 0, 0, 7));
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(labels.length, 0, 0, 3));
        for (int i = 0; i < labels.length; i++) {
            labelsPanel.add(new JLabel(labels[i]));
            JPanel fieldPanel = new JPanel();
            fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            fieldPanel.add(fields[i]);
            fieldsPanel.add(fieldPanel);
        }
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(labelsPanel);
        panel.add(fieldsPanel);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return panel;

    }

    /**
     * The addresses or contacts table under its add and delete buttons, titled when a title is
     * given.
     */
    private JPanel setupTablePanel(final JPanel tablePanel, String title) {

        JButton addButton = new JButton(Images.addIcon);
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setToolTipText("Add record");
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (tablePanel == contacts) {
                    contacts.add();
                } else {
                    otherAddresses.add();
                }
            }
        });
        JButton deleteButton = new JButton(Images.deleteIcon);
        deleteButton.setPreferredSize(new Dimension(22, 22));
        deleteButton.setToolTipText("Delete record");
        try {
            // If the permission check throws, the error is shown and the delete button keeps its
            // default enabled state.
            deleteButton.setEnabled(Params.deleteRecordsEnabled());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    if (tablePanel == contacts) {
                        contacts.delete();
                    } else {
                        otherAddresses.delete();
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);
        buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 0));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(buttonPanel, BorderLayout.NORTH);
        panel.add(tablePanel, BorderLayout.CENTER);
        if (title != null) {
            TitledBorder panelBorder = new TitledBorder(title);
            panelBorder.setTitleColor(Params.titleColour);
            panelBorder.setTitleFont(Params.titleFont);
            panel.setBorder(new CompoundBorder(panelBorder, new EmptyBorder(0, 0, 0, 0)));
        }
        return panel;

    }

    /**
     * Offers to save the changes, then has the dialog show the previous or next record.
     */
    private void moveRecord(boolean toPrevious) {

        try {
            if (modified()) {
                int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                    return;
                }
                if (option == JOptionPane.YES_OPTION) {
                    parent.actionSave();
                }
            }
            if (toPrevious) {
                parent.previousRecord();
            } else {
                parent.nextRecord();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Fills a lookup list: ID 0 with a blank name first, then the query's rows ("select ID, name").
     */
    private void getList(String query, Vector<Integer> IDs, Vector<String> names, AutoCompleteComboBox comboBox) throws Exception {

        IDs.removeAllElements();
        names.removeAllElements();
        IDs.addElement(new Integer(0));
        names.addElement("");
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                IDs.addElement(new Integer(resultSet.getInt(1)));
                String name = resultSet.getString(2);
                names.addElement(name == null ? "" : name.trim());
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }
        comboBox.setDataList(names);

    }

    /**
     * Looks up by equals on the selected item; a null selection or text not in the list gives 0.
     * Duplicate names resolve to the first matching ID.
     */
    private static int getID(Vector<Integer> IDs, Vector<String> names, Object name) {
        int index = names.indexOf(name);
        return index < 0 ? 0 : IDs.elementAt(index).intValue();
    }

    /**
     * An ID missing from the list, such as a row pointing at a removed type, shows as a blank
     * selection.
     */
    private static String getName(Vector<Integer> IDs, Vector<String> names, int ID) {
        int index = IDs.indexOf(new Integer(ID));
        return index < 0 ? "" : names.elementAt(index);
    }

    /**
     * Child panels are initialised before the lookup lists, and clear() runs last, so the form
     * starts empty with blank selections. A lookup failure is shown, and the form is still
     * cleared.
     */
    public void init() {

        address.init();
        otherAddresses.init();
        contacts.init();
        if (charges != null) {
            charges.init();
        }
        try {
            getList(" select ID, Name from tblAddressType order by Name", addressTypeIDs, addressTypeNames, addressType);
            getList(" select ID, Code from tblCurrency order by Code", currencyIDs, currencyCodes, currency);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        clear();

    }

    /**
     * An empty form for a new company (ID 0).
     */
    public void clear() {

        companyID = 0;
        addressID = 0;
        previous.setEnabled(false);
        next.setEnabled(false);
        // A fresh array holds only nulls, which setValues turns into "" and, for the two IDs, into
        // the blank ID 0 entry.
        setValues(new String[allFields.length]);
        address.clear();
        otherAddresses.clear();
        contacts.clear();
        if (charges != null) {
            charges.clear();
        }
        // Sets the baseline for modified(), so an untouched empty form does not count as changed.
        savedValues = getValues();
        companyName.requestFocus();

    }

    public void add() {
    }

    /**
     * Clears first, so if no row has this ID the form stays empty with companyID 0 and the child
     * panels stay unloaded. The navigation buttons are set after clear(), because clear() disables
     * both.
     */
    public void find(long companyID, boolean enablePrevious, boolean enableNext) throws Exception {

        clear();
        previous.setEnabled(enablePrevious);
        next.setEnabled(enableNext);
        try {
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    " select " + getFields() + ", AddressID from " + tableName + " where ID = ?");
            statement.setLong(1, companyID);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                this.companyID = companyID;
                String[] values = new String[allFields.length];
                String[] fields = getFields().split(", ");
                for (int i = 0; i < fields.length; i++) {
                    // Each column's value goes to its slot in allFields order. For a pallet
                    // service company, column 5 (Num6PackItemsPerPallet) lands at index 9; slots
                    // for unused columns stay null.
                    values[getFieldIndex(fields[i])] = resultSet.getString(i + 1);
                }
                addressID = resultSet.getLong(fields.length + 1);
                setValues(values);
            }
            resultSet.close();
            statement.close();
        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }
        // Children are loaded only when the row was found; address.find runs with the AddressID
        // just read.
        if (this.companyID != 0) {
            address.find(addressID);
            otherAddresses.find(companyID);
            contacts.find(companyID);
            if (charges != null) {
                charges.find(companyID);
            }
        }
        savedValues = getValues();
        companyName.requestFocus();

    }

    /**
     * The fields of this kind of company, in the order of getValues.
     */
    private String getFields() {

        String fields = "Name, Telephone, Fax, EmailAddress";
        if (kind == SHIPPING_COMPANY) {
            fields += ", AddressTypeID, CurrencyID, EmailPurchaseOrderTo, EmailPurchaseOrderCC, EmailedPurchaseOrderDirectory";
        } else if (kind == PALLET_SERVICE_COMPANY) {
            fields += ", Num6PackItemsPerPallet, Num12PackItemsPerPallet";
        }
        return fields;

    }

    /**
     * The order is fixed: getValues, setValues and modified all address values by these positions,
     * and getFieldIndex maps a column name to its position (-1 for an unknown name).
     */
    private static final String[] allFields = {"Name", "Telephone", "Fax", "EmailAddress", "AddressTypeID", "CurrencyID",
        "EmailPurchaseOrderTo", "EmailPurchaseOrderCC", "EmailedPurchaseOrderDirectory", "Num6PackItemsPerPallet",
        "Num12PackItemsPerPallet"};

    private static int getFieldIndex(String field) {
        return java.util.Arrays.asList(allFields).indexOf(field);
    }

    /**
     * Every field as text, in the order of allFields (IDs and numbers as digits, "" for none).
     */
    private String[] getValues() {

        return new String[] {companyName.getText().trim(), phoneNumber.getText().trim(), faxNumber.getText().trim(),
            emailAddress.getText().trim(),
            String.valueOf(getID(addressTypeIDs, addressTypeNames, addressType.getSelectedItem())),
            String.valueOf(getID(currencyIDs, currencyCodes, currency.getSelectedItem())),
            emailPurchaseOrderTo.getText().trim(), emailPurchaseOrderCC.getText().trim(),
            emailedPurchaseOrderDirectory.getText().trim(),
            num6PackItemsPerPallet.getText().trim(), num12PackItemsPerPallet.getText().trim()};

    }

    /**
     * Expects an array of allFields.length. Nulls become "" and each entry is trimmed in the array
     * itself, so the caller's array is changed.
     */
    private void setValues(String[] values) {

        for (int i = 0; i < values.length; i++) {
            values[i] = (values[i] == null) ? "" : values[i].trim();
        }
        companyName.setText(values[0]);
        phoneNumber.setText(values[1]);
        faxNumber.setText(values[2]);
        emailAddress.setText(values[3]);
        // A blank ID is read as 0, which selects the blank entry. A non-blank value that is not an
        // integer makes parseInt throw NumberFormatException.
        addressType.setSelectedItem(getName(addressTypeIDs, addressTypeNames, values[4].equals("") ? 0 : Integer.parseInt(values[4])));
        currency.setSelectedItem(getName(currencyIDs, currencyCodes, values[5].equals("") ? 0 : Integer.parseInt(values[5])));
        emailPurchaseOrderTo.setText(values[6]);
        emailPurchaseOrderCC.setText(values[7]);
        emailedPurchaseOrderDirectory.setText(values[8]);
        num6PackItemsPerPallet.setText(values[9]);
        num12PackItemsPerPallet.setText(values[10]);

    }

    /**
     * Writes the company, its main address and its tables, and returns its ID (new on the first
     * save). Does not commit.
     */
    public long save() throws Exception {

        if (companyName.getText().trim().equals("")) {
            companyName.requestFocus();
            throw (new Exception("Enter a name"));
        }

        addressID = address.save();
        String[] fields = getFields().split(", ");
        String[] values = getValues();
        try {
            boolean insert = true;
            // A nonzero ID whose row is gone is treated as new, so it is inserted under a freshly
            // generated ID rather than the old one.
            if (companyID != 0) {
                PreparedStatement select = DatabaseManager.prepareStatement("db", " select 0 from " + tableName + " where ID = ?");
                select.setLong(1, companyID);
                ResultSet resultSet = select.executeQuery();
                insert = !resultSet.next();
                resultSet.close();
                select.close();
            }
            PreparedStatement statement;
            if (insert) {
                companyID = IDGenerator.getID(tableName, "ID");
                // For a courier, "?, ".repeat(4) + "?, ?)" gives six placeholders: the four
                // fields, then AddressID, then ID.
                statement = DatabaseManager.prepareStatement("db", " insert into " + tableName + " (" + getFields()
                        + ", AddressID, ID) values (" + "?, ".repeat(fields.length) + "?, ?)");
            } else {
                // Gives "Name = ?, Telephone = ?, ... = ?, AddressID = ? where ID = ?". The
                // parameter positions therefore match the insert: fields first, then AddressID,
                // then ID last.
                statement = DatabaseManager.prepareStatement("db", " update " + tableName + " set "
                        + getFields().replace(",", " = ?,") + " = ?, AddressID = ? where ID = ?");
            }
            for (int i = 0; i < fields.length; i++) {
                String value = values[getFieldIndex(fields[i])];
                // ID and Num columns are bound as integers, with "" written as 0. Every other
                // column is bound as text, with "" written as SQL NULL. Non-numeric text in a Num
                // field makes parseInt throw a NumberFormatException, which the SQLException
                // handler does not catch.
                if (fields[i].endsWith("ID") || fields[i].startsWith("Num")) {
                    statement.setInt(i + 1, value.equals("") ? 0 : Integer.parseInt(value));
                } else {
                    statement.setString(i + 1, value.equals("") ? null : value);
                }
            }
            statement.setLong(fields.length + 1, addressID);
            statement.setLong(fields.length + 2, companyID);
            try {
                statement.executeUpdate();
            } finally {
                statement.close();
            }
        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        otherAddresses.save(companyID);
        contacts.save(companyID);
        if (charges != null) {
            charges.save(companyID);
        }
        // Resets the baseline so the saved state no longer counts as modified.
        savedValues = getValues();
        return companyID;

    }

    /**
     * Compares position by position against savedValues, which must already be set (clear or find
     * does this). It then asks each child panel, so a change in any table counts too.
     */
    public boolean modified() {

        String[] values = getValues();
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals(savedValues[i])) {
                return true;
            }
        }
        return address.modified() || otherAddresses.modified() || contacts.modified() || ((charges != null) && charges.modified());

    }

    /**
     * Forwards the listener to every input field and child panel instead of registering it on this
     * panel, so keys typed anywhere in the form reach it.
     */
    @Override
    public void addKeyListener(KeyListener l) {

        for (JComponent field : new JComponent[] {companyName, addressType, phoneNumber, faxNumber, emailAddress, currency,
            emailPurchaseOrderTo, emailPurchaseOrderCC, emailedPurchaseOrderDirectory, num6PackItemsPerPallet,
            num12PackItemsPerPallet}) {
            field.addKeyListener(l);
        }
        address.addKeyListener(l);
        otherAddresses.addKeyListener(l);
        contacts.addKeyListener(l);
        if (charges != null) {
            charges.addKeyListener(l);
        }

    }

    @Override
    public void requestFocus() {
        companyName.requestFocus();
    }

    /**
     * Deletes a company with its addresses, contacts and costs or tariff. A shipping company that
     * purchase orders use is refused. Does not commit.
     */
    public static void deleteTransportCompany(int kind, long companyID) throws Exception {

        String tableName = Params.entityTable[kind];
        String keyField = tableName.substring(3) + "ID";
        try {
            String companyName = "";
            long addressID = 0;
            PreparedStatement statement = DatabaseManager.prepareStatement("db", " select Name, AddressID from " + tableName + " where ID = ?");
            statement.setLong(1, companyID);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                companyName = resultSet.getString(1) == null ? "" : resultSet.getString(1).trim();
                addressID = resultSet.getLong(2);
            }
            resultSet.close();
            statement.close();

            if (kind == SHIPPING_COMPANY) {
                statement = DatabaseManager.prepareStatement("db", " select 0 from tblPurchaseOrder where ShippingCompanyID = ?");
                statement.setLong(1, companyID);
                resultSet = statement.executeQuery();
                boolean assigned = resultSet.next();
                resultSet.close();
                statement.close();
                if (assigned) {
                    throw (new Exception("Shipping company '" + companyName + "' has been assigned to one or more purchase order"));
                }
            }

            // The main address is added to the other address IDs, so the same loop deletes every
            // tblAddress row the company owns.
            Vector<Long> addressIDs = getIDs(" select AddressID from " + tableName + "Address where " + keyField + " = ?", companyID);
            addressIDs.addElement(new Long(addressID));
            for (int i = 0; i < addressIDs.size(); i++) {
                delete(" delete from tblAddress where ID = ?", addressIDs.elementAt(i).longValue());
            }
            Vector<Long> contactIDs = getIDs(" select ContactID from " + tableName + "Contact where " + keyField + " = ?", companyID);
            for (int i = 0; i < contactIDs.size(); i++) {
                // Contacts are removed through EntityContacts before their link rows are deleted,
                // because their IDs are read from those link rows.
                EntityContacts.deleteContact(contactIDs.elementAt(i).longValue());
            }
            delete(" delete from " + tableName + "Address where " + keyField + " = ?", companyID);
            delete(" delete from " + tableName + "Contact where " + keyField + " = ?", companyID);
            if (kind == SHIPPING_COMPANY) {
                delete(" delete from tblShippingCompanyCost where ShippingCompanyID = ?", companyID);
            } else if (kind == PALLET_SERVICE_COMPANY) {
                delete(" delete from tblPalletServiceCompanyTariff where PalletServiceCompanyID = ?", companyID);
            }
            delete(" delete from " + tableName + " where ID = ?", companyID);
        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

    }

    /**
     * Runs a query with a single ? bound to companyID and collects column 1 of each row; an empty
     * result gives an empty list.
     */
    private static Vector<Long> getIDs(String query, long companyID) throws SQLException {

        Vector<Long> IDs = new Vector<Long>();
        PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
        statement.setLong(1, companyID);
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            IDs.addElement(new Long(resultSet.getLong(1)));
        }
        resultSet.close();
        statement.close();
        return IDs;

    }

    /**
     * Runs one statement whose single ? is bound to the given ID. Having no matching rows is not
     * an error.
     */
    private static void delete(String sql, long ID) throws SQLException {
        PreparedStatement statement = DatabaseManager.prepareStatement("db", sql);
        statement.setLong(1, ID);
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Returns the raw field text, untrimmed, unlike the trimmed values that save and modified use.
     */
    public String getCompanyName() {
        return companyName.getText();
    }

    public Address getAddress() {
        return address.getAddress();
    }

    public String getPhoneNumber() {
        return phoneNumber.getText();
    }

    public String getFaxNumber() {
        return faxNumber.getText();
    }

    public String getEmailAddress() {
        return emailAddress.getText();
    }
}
