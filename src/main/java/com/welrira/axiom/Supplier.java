/*
 * Edits one supplier row of tblSupplier together with its main address, other addresses, contacts,
 * web users and brands, inside a tabbed panel. init loads the address type, currency and brand
 * lookup lists into parallel ID and name vectors and clears the screen; find reads the row whose
 * ID is in supplierID and fills the fields, mapping stored IDs to names through those vectors,
 * then asks each child panel to load its own rows. save writes the main address first, then
 * inserts or updates the supplier row, then the child tables and brands. modified compares the
 * screen with the stored row. The string columns fixes one index order that readRow, screenRow,
 * find, save and modified all share. deleteSupplier works alone from a supplier ID, refuses
 * suppliers still referred to, and commits or rolls back itself.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextArea;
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
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Title:		Supplier
 * Description:	Edit panel for one supplier (tblSupplier): name, type, account number, main address
 *				with telephone, fax and e-mail, account terms, purchase order e-mail settings, other
 *				addresses, brands, web users, notes and contacts. Saving, moving between records and
 *				the save prompt are handed to the parent (SupplierDetails) by reflection through its
 *				public no-argument actionSave, previousRecord and nextRecord.
 */
class Supplier extends JPanel {

    /**
     * The position in this array is the value stored in tblSupplier.SupplierType (SupplierSearch
     * filters by the index): 1 supplies products (tblProduct), 2 point of sale items (tblPOSProduct).
     */
    public static final String[] supplierTypes = {"", "Products", "POS"};

    /**
     * Index of "Products" in supplierTypes; add() selects it for a new supplier.
     */
    public static final int supplierType_PRODUCTS = 1;

    /**
     * tblContact.ParentType of a supplier's contacts (Params.entity[1]).
     */
    public static final int parentType_SUPPLIER = 1;

    /**
     * Reached only by reflection in callParent, so any object with public no-argument actionSave,
     * previousRecord and nextRecord methods will do; a missing method surfaces as
     * NoSuchMethodException, which moveTo shows in an error dialog.
     */
    private Object parent;
    private JFrame parentFrame;
    /**
     * Read only by setupPanel during construction to decide whether the previous and next buttons
     * are placed at all.
     */
    private boolean showNavigation;
    /**
     * Zero after clear; set by find(long, boolean, boolean) or by save when it inserts a new row;
     * readRow, the child panels' find and save, and the brand queries all key on it.
     */
    private long supplierID;

    private JButton previous = new JButton(Images.upIcon);
    private JButton next = new JButton(Images.downIcon);
    private TextField supplierName = new TextField(50);
    private AutoCompleteComboBox supplierType = new AutoCompleteComboBox(Arrays.asList(supplierTypes));
    private TextField accountNo = new TextField(15);
    private JCheckBox inactive = new JCheckBox(" Inactive", false);
    private AutoCompleteComboBox addressType = new AutoCompleteComboBox(new Vector());
    /**
     * ID of the main tblAddress row: returned by address.save() before the supplier row is
     * written, stored in the AddressID column and read back from row[5] by find.
     */
    private long addressID;
    private AddressDetails address;
    private TextField phoneNumber = new TextField(15);
    private TextField faxNumber = new TextField(15);
    private TextField emailAddress = new TextField(25);
    private TextField website = new TextField(30);
    /**
     * Shows currency codes; the matching name appears in the read-only currencyName field through
     * the action listener set in setupAccountPanel.
     */
    private AutoCompleteComboBox currency = new AutoCompleteComboBox(new Vector());
    private TextField currencyName = new TextField(20);
    private TextField paymentTerms = new TextField(30);
    private JCheckBox dutyPaid = new JCheckBox("", false);
    private AmountField leadTimeInWeeks = new AmountField(5);
    private JCheckBox includeOnStockForecast = new JCheckBox("", false);
    private JCheckBox excludeCurrentMonthFromSalesReport = new JCheckBox("", false);
    private TextField emailPurchaseOrderTo = new TextField(60);
    private TextField emailPurchaseOrderCC = new TextField(60);
    private TextField emailPurchaseOrderBCC = new TextField(60);
    private TextField emailedPurchaseOrderDirectory = new TextField(60);
    private JButton chooseEmailedPurchaseOrderDirectory = new JButton(Images.moreIcon);
    private TextArea notes = new TextArea(5, 5);
    private SupplierAddresses otherAddresses;
    private SupplierContacts contacts;
    private SupplierWebUsers webUsers;

    /**
     * The supplier's brands (tblSupplierBrand): names shown in the list, IDs kept alongside.
     */
    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector());
    /**
     * Holds brand names only; saveBrands turns each name back into its ID through brandIDs and
     * brandNames, so the names come from the brand drop down's data list.
     */
    private DefaultListModel<String> supplierBrands = new DefaultListModel<String>();
    private JList<String> supplierBrandList = new JList<String>(supplierBrands);

    /**
     * The table delete buttons are fields rather than locals because init enables or disables them
     * according to Params.deleteRecordsEnabled().
     */
    private JButton deleteAddressButton = new JButton(Images.deleteIcon);
    private JButton deleteContactButton = new JButton(Images.deleteIcon);
    private JButton deleteWebUserButton = new JButton(Images.deleteIcon);
    private JButton deleteBrandButton = new JButton(Images.deleteIcon);

    /**
     * True once a record has been loaded or saved: modified() then compares the screen with the
     * stored row, otherwise with empty defaults.
     */
    private boolean foundSupplier = false;

    /**
     * Parallel lists; index 0 is the blank entry with ID 0.
     */
    private Vector<Integer> addressTypeIDs = new Vector<Integer>();
    private Vector<String> addressTypeNames = new Vector<String>();
    /**
     * Filled by one query in init, so the same index in currencyIDs, currencyCodes and
     * currencyNames describes the same currency.
     */
    private Vector<Integer> currencyIDs = new Vector<Integer>();
    private Vector<String> currencyCodes = new Vector<String>();
    private Vector<String> currencyNames = new Vector<String>();
    private Vector<Integer> brandIDs = new Vector<Integer>();
    private Vector<String> brandNames = new Vector<String>();

    /**
     * No database access happens here; lookup lists and records load only when init and find are
     * called.
     */
    Supplier(Object parent, JFrame parentFrame, boolean showNavigation) {
        this.parent = parent;
        this.parentFrame = parentFrame;
        this.showNavigation = showNavigation;

        // AddressDetails gets a different numeric argument under the Mac look and feel on a Mac,
        // just as labelledFields changes its grid gaps there.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            address = new AddressDetails(this, parentFrame, 24);
        } else {
            address = new AddressDetails(this, parentFrame, 19);
        }
        otherAddresses = new SupplierAddresses(this, parentFrame);
        contacts = new SupplierContacts(this, parentFrame);
        webUsers = new SupplierWebUsers(this, parentFrame);

        // Must come after the child panels are created, because setupPanel places address,
        // otherAddresses, contacts and webUsers into the tabs.
        setupPanel();
    }

    private void setupPanel() {
        previous.setPreferredSize(new Dimension(22, 22));
        previous.setMaximumSize(new Dimension(22, 22));
        previous.setToolTipText("Previous record");
        previous.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                moveTo(false);
            }
        });

        next.setPreferredSize(new Dimension(22, 22));
        next.setMaximumSize(new Dimension(22, 22));
        next.setToolTipText("Next record");
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                moveTo(true);
            }
        });

        supplierType.setEditable(true);
        supplierType.setBackground(Color.white);
        supplierType.setStrict(true);
        supplierType.setPreferredSize(new Dimension(100, 20));

        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);

        JPanel navigationPanel = new JPanel();
        navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        navigationPanel.add(previous);
        navigationPanel.add(next);
        navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row0Panel.add(new JLabel("Name:"));
        // The header labels are lined up over row1's fields with struts sized from those fields'
        // preferred widths rather than with a grid, so resizing supplierName or supplierType moves
        // the labels out of line unless the struts change too.
        row0Panel.add(Box.createHorizontalStrut((int)supplierName.getPreferredSize().getWidth() + 6));
        row0Panel.add(new JLabel("Type:"));
        row0Panel.add(Box.createHorizontalStrut((int)supplierType.getPreferredSize().getWidth() - 25));
        row0Panel.add(new JLabel("Account number:"));
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(supplierName);
        row1Panel.add(supplierType);
        row1Panel.add(accountNo);
        row1Panel.add(new JLabel(" "));
        row1Panel.add(inactive);
        // With navigation hidden the buttons still exist, and clear and find still enable or
        // disable them.
        if (showNavigation) {
            row1Panel.add(navigationPanel);
        }

        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(5));

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox1);

        JPanel notesPanel = new JPanel();
        notesPanel.setLayout(new BorderLayout(0, 0));
        notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
        notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // Tab order here is the order the user sees; the contacts table sits in its own pane at
        // the bottom so it stays visible whichever tab is open.
        JTabbedPane supplierPane = new JTabbedPane();
        supplierPane.add("Main Address", setupAddressPanel());
        supplierPane.add("Account", setupAccountPanel());
        supplierPane.add("Purchase Orders", setupEmailOrderPanel());
        supplierPane.add("Other Addresses", setupTablePanel(otherAddresses, deleteAddressButton));
        supplierPane.add("Brands", setupBrandsPanel());
        supplierPane.add("Web Users", setupTablePanel(webUsers, deleteWebUserButton));
        supplierPane.add("Notes", notesPanel);

        JTabbedPane contactsPane = new JTabbedPane();
        contactsPane.add("Contacts", setupTablePanel(contacts, deleteContactButton));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(titlePanel, BorderLayout.NORTH);
        topPanel.add(supplierPane, BorderLayout.CENTER);

        setLayout(new BorderLayout(0, 10));
        add(topPanel, BorderLayout.CENTER);
        add(contactsPane, BorderLayout.SOUTH);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Previous or next record: unsaved changes are offered for saving first, Yes saves them.
     */
    private void moveTo(boolean nextRecord) {
        // Cancel or closing the dialog keeps the current record; No moves without saving; Yes
        // saves through the parent first. If that save throws, for example from checkMand, the
        // move never happens and the message is shown.
        try {
            if (modified()) {
                int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                    return;
                }
                if (option == JOptionPane.YES_OPTION) {
                    actionSave();
                }
            }
            // Moving itself is the parent's job; this panel only knows the method names.
            callParent(nextRecord ? "nextRecord" : "previousRecord");
        } catch (Exception ex) {
            // callParent has already unwrapped InvocationTargetException, so the parent's own
            // message is shown here.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel setupAddressPanel() {
        addressType.setEditable(true);
        addressType.setBackground(Color.white);
        addressType.setFont(addressType.getFont().deriveFont(Font.PLAIN));
        addressType.setStrict(true);

        JPanel addressTypePanel = new JPanel();
        addressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        addressTypePanel.add(new JLabel("Address type: "));
        addressTypePanel.add(addressType);

        JPanel detailsPanel = labelledFields(new String[] {"Telephone:     ", "Fax: ", "Email: ", "Website: "},
                new java.awt.Component[] {phoneNumber, faxNumber, emailAddress, website});

        Box addressBox = Box.createVerticalBox();
        addressBox.add(addressTypePanel);
        addressBox.add(Box.createVerticalStrut(5));
        addressBox.add(address);
        addressBox.add(Box.createVerticalStrut(5));
        addressBox.add(detailsPanel);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(0, 0));
        panel.add(addressBox, BorderLayout.WEST);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return panel;
    }

    private JPanel setupAccountPanel() {
        currency.setEditable(true);
        currency.setBackground(Color.white);
        currency.setStrict(true);
        // Maps the selected code to its ID and that ID back to a name at the same index. A code
        // missing from the list gives ID 0, and ID 0 is the blank entry at index 0, so the name
        // field shows "" rather than null.
        currency.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                currencyName.setText(getName(currencyIDs, currencyNames, getID(currencyIDs, currencyCodes, (String)currency.getSelectedItem())));
            }
        });
        currencyName.setEditable(false);
        currencyName.setBackground(Params.noEditColour);
        // Lead time is entered with the application's amount format, so fractional weeks are
        // possible and are saved as a double.
        leadTimeInWeeks.setAmountFormat(Params.amountFormat);

        JPanel currencyPanel = new JPanel();
        currencyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        currencyPanel.add(currency);
        currencyPanel.add(currencyName);

        JPanel panel = labelledFields(new String[] {"Currency: ", "Payment terms: ", "Duty paid: ", "Lead time (weeks): ",
                                                    "Include on stock forecast: ", "Exclude current month from sales report: "},
                new java.awt.Component[] {currencyPanel, paymentTerms, dutyPaid, leadTimeInWeeks, includeOnStockForecast, excludeCurrentMonthFromSalesReport});
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return panel;
    }

    private JPanel setupEmailOrderPanel() {
        chooseEmailedPurchaseOrderDirectory.setPreferredSize(new Dimension(22, 22));
        chooseEmailedPurchaseOrderDirectory.setToolTipText("Select a directory");
        // The chooser opens in the working directory and allows only one directory; the field text
        // changes only on approval, so cancelling keeps the old path.
        chooseEmailedPurchaseOrderDirectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Choose Directory");
                fc.setApproveButtonMnemonic('O');
                fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setMultiSelectionEnabled(false);
                if (fc.showDialog(parentFrame, "Ok") == JFileChooser.APPROVE_OPTION) {
                    emailedPurchaseOrderDirectory.setText(fc.getSelectedFile().getPath());
                }
            }
        });

        JPanel directoryPanel = new JPanel();
        directoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        directoryPanel.add(emailedPurchaseOrderDirectory);
        directoryPanel.add(new JLabel(" "));
        directoryPanel.add(chooseEmailedPurchaseOrderDirectory);

        JPanel emailPanel = labelledFields(new String[] {"Email to: ", "Email CC: ", "Email BCC: ", "Save attachments in: "},
                new java.awt.Component[] {emailPurchaseOrderTo, emailPurchaseOrderCC, emailPurchaseOrderBCC, directoryPanel});
        TitledBorder emailBorder = new TitledBorder(" Purchase Orders ");
        emailBorder.setTitleColor(Params.titleColour);
        emailBorder.setTitleFont(Params.titleFont);
        emailPanel.setBorder(new CompoundBorder(emailBorder, new EmptyBorder(5, 5, 5, 5)));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(emailPanel, BorderLayout.NORTH);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return panel;
    }

    /**
     * A brand is added from the drop down and deleted from the list; the list is saved with the
     * supplier.
     */
    private JPanel setupBrandsPanel() {
        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setStrict(true);

        JButton addBrandButton = new JButton(Images.addIcon);
        addBrandButton.setPreferredSize(new Dimension(22, 22));
        addBrandButton.setToolTipText("Add the brand");
        addBrandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index 0 is the blank entry, so nothing is added without a real selection; a name
                // already in the list is not added twice, which keeps brand names unique for
                // saveBrands.
                String name = (String)brand.getSelectedItem();
                if (brand.getSelectedIndex() > 0 && !supplierBrands.contains(name)) {
                    supplierBrands.addElement(name);
                }
            }
        });
        deleteBrandButton.setPreferredSize(new Dimension(22, 22));
        deleteBrandButton.setToolTipText("Delete the selected brand(s)");
        deleteBrandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Removes by name, which is enough because the add button never lets the same name
                // into the list twice.
                for (String name : supplierBrandList.getSelectedValuesList()) {
                    supplierBrands.removeElement(name);
                }
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(brand);
        buttonPanel.add(addBrandButton);
        buttonPanel.add(deleteBrandButton);
        buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 0));

        JScrollPane listPane = new JScrollPane(supplierBrandList);
        listPane.setPreferredSize(new Dimension(300, 120));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(buttonPanel, BorderLayout.NORTH);
        panel.add(listPane, BorderLayout.WEST);
        panel.setBorder(new EmptyBorder(0, 0, 5, 0));
        return panel;
    }

    /**
     * Add and delete buttons over a child table panel, as the customer's contacts and addresses.
     */
    private JPanel setupTablePanel(final JPanel table, JButton deleteButton) {
        // Each child table must have public no-argument add() and delete() methods, found by
        // reflection at click time; getMethod also finds inherited public methods.
        JButton addButton = new JButton(Images.addIcon);
        addButton.setMaximumSize(new Dimension(22, 22));
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setToolTipText("Add record");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    table.getClass().getMethod("add").invoke(table);
                } catch (Exception ex) {
                    // Errors raised inside the table's own add or delete arrive wrapped, and
                    // showError unwraps them.
                    showError(ex);
                }
            }
        });

        deleteButton.setMaximumSize(new Dimension(22, 22));
        deleteButton.setPreferredSize(new Dimension(22, 22));
        deleteButton.setToolTipText("Delete record");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    table.getClass().getMethod("delete").invoke(table);
                } catch (Exception ex) {
                    showError(ex);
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
        panel.add(table, BorderLayout.CENTER);
        return panel;
    }

    private void showError(Exception ex) {
        // Method.invoke wraps whatever the invoked method throws in InvocationTargetException;
        // getCause gives back the original exception, so the dialog shows its message instead of
        // the wrapper's.
        Throwable cause = (ex instanceof InvocationTargetException) ? ex.getCause() : ex;
        JOptionPane.showMessageDialog(parentFrame, cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A column of labels beside a column of fields, as the other record panels lay them out.
     */
    private JPanel labelledFields(String[] labels, java.awt.Component[] fields) {
        JPanel labelsPanel = new JPanel();
        JPanel fieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            // GridLayout with zero columns derives the column count from the rows, so with
            // labels.length rows each panel forms a single column and label i sits level with
            // field i.
            labelsPanel.setLayout(new GridLayout(labels.length, 0, 0, 10));
            fieldsPanel.setLayout(new GridLayout(labels.length, 0, 0, 0));
        } else {
            labelsPanel.setLayout(new GridLayout(labels.length, 0, 0, 7));
            fieldsPanel.setLayout(new GridLayout(labels.length, 0, 0, 3));
        }
        for (int i = 0; i < labels.length; i++) {
            labelsPanel.add(new JLabel(labels[i]));
            // Each field is wrapped in a left-aligned FlowLayout panel so it keeps its preferred
            // width instead of being stretched to fill the grid cell.
            JPanel fieldPanel = new JPanel();
            fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            fieldPanel.add(fields[i]);
            fieldsPanel.add(fieldPanel);
        }
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(labelsPanel);
        panel.add(fieldsPanel);
        return panel;
    }

    /**
     * Looks up the first index of name; an unknown or null name gives 0, the same ID as the blank
     * entry, so it is saved as "none".
     */
    private static int getID(Vector<Integer> ids, Vector<String> names, String name) {
        int i = names.indexOf(name);
        return (i >= 0) ? ids.elementAt(i).intValue() : 0;
    }

    /**
     * The reverse of getID: ID 0 gives "" (the blank entry), while an ID missing from the list
     * gives null.
     */
    private static String getName(Vector<Integer> ids, Vector<String> names, int id) {
        int i = ids.indexOf(new Integer(id));
        return (i >= 0) ? names.elementAt(i) : null;
    }

    /**
     * Loads an ID list with one or two name columns into the parallel vectors.
     */
    private void getList(String query, Vector<Integer> ids, Vector<String> names, Vector<String> secondNames) throws Exception {
        // Each list restarts with the blank entry at index 0 and ID 0, which checkMand, clear and
        // getID all rely on.
        ids.removeAllElements();
        names.removeAllElements();
        ids.addElement(new Integer(0));
        names.addElement("");
        if (secondNames != null) {
            secondNames.removeAllElements();
            secondNames.addElement("");
        }
        try {
            // Runs on the "db_statement" connection, while every other query in this class uses
            // "db".
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                ids.addElement(new Integer(resultSet.getInt(1)));
                names.addElement(trim(resultSet.getString(2)));
                if (secondNames != null) {
                    secondNames.addElement(trim(resultSet.getString(3)));
                }
            }
            resultSet.close();
        } catch (SQLException ex) {
            // SQLException is rewrapped as a plain Exception carrying SQL state and vendor code;
            // every database method here reports errors this way.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    private static String trim(String value) {
        // Turns null columns into "", so no null ever enters a name list and getID(null) can never
        // match an element.
        return (value == null) ? "" : value.trim();
    }

    /**
     * Calls one of the parent's public no-argument methods (actionSave, previousRecord, nextRecord).
     */
    private void callParent(String methodName) throws Exception {
        try {
            // getMethod with no parameter types finds only a public no-argument method, including
            // an inherited one.
            Method method = parent.getClass().getMethod(methodName);
            method.invoke(parent);
        } catch (InvocationTargetException e) {
            // Rethrows the parent's own exception so callers and dialogs see its message rather
            // than the reflection wrapper.
            throw (Exception)e.getCause();
        }
    }

    /**
     * Public for the child panels (SupplierWebUsers) that save the supplier first.
     */
    public void actionSave() throws Exception {
        // Saving goes through the parent rather than calling save() directly, so the parent's
        // commit or rollback applies.
        callParent("actionSave");
    }

    /**
     * Name is checked before type, so only the first problem is reported, and focus moves to the
     * field that caused it.
     */
    public void checkMand() throws Exception {
        if (supplierName.getText().trim().equals("")) {
            supplierName.requestFocus();
            throw new Exception("Enter a supplier name");
        }
        // Index 0 is the blank entry and -1 means nothing is selected; either one fails.
        if (supplierType.getSelectedIndex() <= 0) {
            supplierType.requestFocus();
            throw new Exception("Select a supplier type");
        }
    }

    /**
     * Must run before find: find maps stored IDs to names through the lookup lists that init fills
     * here.
     */
    public void init() {
        address.init();
        otherAddresses.init();
        contacts.init();
        webUsers.init();
        try {
            // Only the address, contact and web user delete buttons follow this setting.
            boolean deleteEnabled = Params.deleteRecordsEnabled();
            deleteAddressButton.setEnabled(deleteEnabled);
            deleteContactButton.setEnabled(deleteEnabled);
            deleteWebUserButton.setEnabled(deleteEnabled);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // A lookup error is reported but does not stop init; the screen is still cleared and
        // usable, with whatever the lists hold.
        try {
            getList(" select ID, Name from tblAddressType order by Name", addressTypeIDs, addressTypeNames, null);
            addressType.setDataList(addressTypeNames);
            // Widens the address type combo to at least 100 pixels while keeping any wider
            // preferred width.
            addressType.setPreferredSize(new Dimension(Math.max(100, (int)addressType.getPreferredSize().getWidth()), 20));
            getList(" select ID, Code, Name from tblCurrency order by Code", currencyIDs, currencyCodes, currencyNames);
            currency.setDataList(currencyCodes);
            currency.setPreferredSize(new Dimension(60, 20));
            getList(" select ID, Name from tblBrand order by Name", brandIDs, brandNames, null);
            brand.setDataList(brandNames);
            brand.setPreferredSize(new Dimension(200, 20));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // clear runs after the lists are loaded, so setSelectedIndex(0) lands on the blank entry
        // each list now starts with.
        clear();
        supplierName.requestFocus();
    }

    public void clear() {
        // With supplierID 0, save treats the record as new as long as no tblSupplier row has ID 0.
        supplierID = 0;
        addressID = 0;
        // Navigation stays disabled until find receives the caller's flags.
        previous.setEnabled(false);
        next.setEnabled(false);
        supplierName.setText("");
        supplierType.setSelectedIndex(0);
        accountNo.setText("");
        inactive.setSelected(false);
        addressType.setSelectedIndex(0);
        address.clear();
        phoneNumber.setText("");
        faxNumber.setText("");
        emailAddress.setText("");
        website.setText("");
        currency.setSelectedIndex(0);
        currencyName.setText("");
        paymentTerms.setText("");
        dutyPaid.setSelected(false);
        leadTimeInWeeks.setAmount(0);
        includeOnStockForecast.setSelected(false);
        excludeCurrentMonthFromSalesReport.setSelected(false);
        emailPurchaseOrderTo.setText("");
        emailPurchaseOrderCC.setText("");
        emailPurchaseOrderBCC.setText("");
        emailedPurchaseOrderDirectory.setText("");
        notes.setText("");
        brand.setSelectedIndex(0);
        supplierBrands.clear();
        otherAddresses.clear();
        contacts.clear();
        webUsers.clear();
        // With no stored record, modified compares the screen with the defaults built inside
        // modified itself.
        foundSupplier = false;
        supplierName.requestFocus();
    }

    /**
     * A new supplier supplies products and is put on the stock forecast, as the database upgrade
     * set for the suppliers already there.
     */
    public void add() {
        // Only these two defaults change; the fields keep whatever clear left. modified's default
        // row takes the current type and forecast flag, so these defaults alone do not count as an
        // unsaved change.
        supplierType.setSelectedIndex(supplierType_PRODUCTS);
        includeOnStockForecast.setSelected(true);
        supplierName.requestFocus();
    }

    public void find(long supplierID, boolean enablePrevious, boolean enableNext) throws Exception {
        // Clearing first means no value from the previous record survives if the new ID has no
        // row.
        clear();
        this.supplierID = supplierID;
        previous.setEnabled(enablePrevious);
        next.setEnabled(enableNext);
        find();
    }

    /**
     * The tblSupplier columns that find, save and modified read and write, in this order.
     */
    private static final String columns = "Name, SupplierType, AccountNo, Inactive, AddressTypeID, AddressID, Telephone, Fax,"
            + " EmailAddress, Website, CurrencyID, PaymentTerms, DutyPaid, LeadTimeInWeeks, IncludeOnStockForecast,"
            + " ExcludeCurrentMonthFromSalesReport, EmailPurchaseOrderTo, EmailPurchaseOrderCC, EmailPurchaseOrderBCC,"
            + " EmailedPurchaseOrderDirectory, Notes";

    /**
     * The stored row as the screen shows it, or null when there is none.
     */
    private Object[] readRow() throws Exception {
        try {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select " + columns + " from tblSupplier where ID = ?");
            statement.setLong(1, supplierID);
            ResultSet resultSet = statement.executeQuery();
            Object[] row = null;
            if (resultSet.next()) {
                // 21 matches the number of names in columns and the length of screenRow, so index
                // i is the same column in both arrays.
                row = new Object[21];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                    // Stored text is trimmed so it compares equal with the trimmed text that
                    // screenRow reads from the fields.
                    if (row[i] instanceof String) {
                        row[i] = ((String)row[i]).trim();
                    }
                }
            }
            statement.close();
            return row;
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * The screen's values in the order of columns, as they are saved.
     */
    private Object[] screenRow() {
        // Text and T/F flags are Strings, list indices and IDs are Integers, addressID is a Long
        // and lead time is a Double; save picks the SQL type from these Java types, and modified
        // compares Strings as text and everything else as numbers.
        return new Object[] {
            supplierName.getText().trim(), new Integer(supplierType.getSelectedIndex()), accountNo.getText().trim(),
            flag(inactive), new Integer(getID(addressTypeIDs, addressTypeNames, (String)addressType.getSelectedItem())),
            new Long(addressID), phoneNumber.getText().trim(), faxNumber.getText().trim(), emailAddress.getText().trim(),
            website.getText().trim(), new Integer(getID(currencyIDs, currencyCodes, (String)currency.getSelectedItem())),
            paymentTerms.getText().trim(), flag(dutyPaid), new Double(leadTimeInWeeks.getAmount()), flag(includeOnStockForecast),
            flag(excludeCurrentMonthFromSalesReport), emailPurchaseOrderTo.getText().trim(), emailPurchaseOrderCC.getText().trim(),
            emailPurchaseOrderBCC.getText().trim(), emailedPurchaseOrderDirectory.getText().trim(), notes.getText().trim()};
    }

    private static String flag(JCheckBox checkBox) {
        // Flag columns hold "T" or "F"; find treats any value other than "T", null included, as
        // unchecked.
        return checkBox.isSelected() ? "T" : "F";
    }

    private static String text(Object value) {
        return (value == null) ? "" : value.toString();
    }

    private static double number(Object value) {
        // Any Number becomes a double, so values of different numeric types compare equal when
        // their values match: a stored BigDecimal 2 and the screen's Double 2.0 both give 2.0, and
        // null gives 0.
        return (value == null) ? 0 : ((Number)value).doubleValue();
    }

    public void find() throws Exception {
        // Reset first so that, when no row is found, modified goes on comparing with defaults.
        foundSupplier = false;
        Object[] row = readRow();
        if (row != null) {
            supplierName.setText(text(row[0]));
            int type = (int)number(row[1]);
            // A stored type outside the array falls back to the blank entry: a stored 5 shows
            // index 0, and checkMand then asks for a type before the record can be saved.
            supplierType.setSelectedIndex((type >= 0 && type < supplierTypes.length) ? type : 0);
            accountNo.setText(text(row[2]));
            inactive.setSelected("T".equals(row[3]));
            // The stored ID becomes a name through the lookup lists; ID 0 selects the blank entry.
            addressType.setSelectedItem(getName(addressTypeIDs, addressTypeNames, (int)number(row[4])));
            addressID = (long)number(row[5]);
            phoneNumber.setText(text(row[6]));
            faxNumber.setText(text(row[7]));
            emailAddress.setText(text(row[8]));
            website.setText(text(row[9]));
            currency.setSelectedItem(getName(currencyIDs, currencyCodes, (int)number(row[10])));
            paymentTerms.setText(text(row[11]));
            dutyPaid.setSelected("T".equals(row[12]));
            leadTimeInWeeks.setAmount(number(row[13]));
            includeOnStockForecast.setSelected("T".equals(row[14]));
            excludeCurrentMonthFromSalesReport.setSelected("T".equals(row[15]));
            emailPurchaseOrderTo.setText(text(row[16]));
            emailPurchaseOrderCC.setText(text(row[17]));
            emailPurchaseOrderBCC.setText(text(row[18]));
            emailedPurchaseOrderDirectory.setText(text(row[19]));
            notes.setText(text(row[20]));
            // Puts the caret at the start so long notes show from their first line.
            notes.setCaretPosition(0);

            // Children load only when the supplier row exists: the main address by addressID, the
            // other panels by supplierID.
            address.find(addressID);
            otherAddresses.find(supplierID);
            contacts.find(supplierID);
            webUsers.find(supplierID);
            supplierBrands.clear();
            for (String name : getSupplierBrands()) {
                supplierBrands.addElement(name);
            }
            // Set only after everything has loaded, so modified compares with stored data only for
            // a record that was really found.
            foundSupplier = true;
        }
        supplierName.requestFocus();
    }

    private Vector<String> getSupplierBrands() throws Exception {
        Vector<String> names = new Vector<String>();
        try {
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    "select tblBrand.Name from tblSupplierBrand join tblBrand on tblBrand.ID = tblSupplierBrand.BrandID"
                    + " where tblSupplierBrand.SupplierID = ? order by tblBrand.Name");
            statement.setLong(1, supplierID);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                names.addElement(trim(resultSet.getString(1)));
            }
            statement.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        return names;
    }

    /**
     * Writes the supplier, its main address and its child tables. The parent (SupplierDetails)
     * commits or rolls back.
     */
    public long save() throws Exception {
        // Validation runs before anything is written, so a missing name or type leaves the
        // database untouched.
        checkMand();
        try {
            // The address is saved first because its ID goes into this row's AddressID column
            // through screenRow.
            addressID = address.save();
            // Insert or update is decided by whether the row exists, not by supplierID being zero.
            boolean insert = (readRow() == null);
            if (insert) {
                // The new ID is assigned before the row is written, and the child tables below are
                // saved under it.
                supplierID = IDGenerator.getID("tblSupplier", "ID");
            }
            // Both statements take the ID as parameter 22, after the 21 columns. For the update,
            // replace turns "Name, SupplierType, ..." into "Name = ?, SupplierType = ?, ..."; the
            // final " = ?" completes the last column, Notes.
            String sql = insert
                ? "insert into tblSupplier (" + columns + ", ID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                : "update tblSupplier set " + columns.replace(",", " = ?,") + " = ? where ID = ?";
            PreparedStatement statement = DatabaseManager.prepareStatement("db", sql);
            Object[] row = screenRow();
            for (int i = 0; i < row.length; i++) {
                // Blank text is stored as null, as the other record panels store it.
                statement.setObject(i + 1, "".equals(row[i]) ? null : row[i],
                        (row[i] instanceof String) ? java.sql.Types.VARCHAR
                        : (row[i] instanceof Double) ? java.sql.Types.DOUBLE : java.sql.Types.INTEGER);
            }
            // row.length + 1 is 22, the ID placeholder in either statement.
            statement.setLong(row.length + 1, supplierID);
            statement.executeUpdate();
            statement.close();

            // Child rows are written only after the supplier row exists, each under the same
            // supplierID.
            otherAddresses.save(supplierID);
            contacts.save(supplierID);
            webUsers.save(supplierID);
            saveBrands();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // Later modified calls compare with the row just written.
        foundSupplier = true;
        return supplierID;
    }

    /**
     * Replaces the supplier's brand links as a whole: every old link is deleted, then one row is
     * inserted per listed name, using the ID looked up for that name.
     */
    private void saveBrands() throws SQLException {
        PreparedStatement statement = DatabaseManager.prepareStatement("db", "delete from tblSupplierBrand where SupplierID = ?");
        statement.setLong(1, supplierID);
        statement.executeUpdate();
        statement.close();
        statement = DatabaseManager.prepareStatement("db", "insert into tblSupplierBrand (SupplierID, BrandID) values (?, ?)");
        for (int i = 0; i < supplierBrands.size(); i++) {
            statement.setLong(1, supplierID);
            statement.setInt(2, getID(brandIDs, brandNames, supplierBrands.elementAt(i)));
            statement.executeUpdate();
        }
        statement.close();
    }

    /**
     * Compares the screen with the stored row (or with empty defaults for a record not yet saved).
     * A database error reports "modified".
     */
    public boolean modified() {
        Object[] screen = screenRow();
        Object[] stored;
        try {
            stored = foundSupplier ? readRow() : null;
            // Comparing as sets ignores the order of the list and of the query's result.
            if (foundSupplier && !new TreeSet<String>(getSupplierBrands()).equals(new TreeSet<String>(Collections.list(supplierBrands.elements())))) {
                return true;
            }
        } catch (Exception ex) {
            // A failed read counts as a change, so the user is asked to save rather than losing
            // edits silently.
            return true;
        }
        if (stored == null) {
            // A new record: anything entered besides the defaults of add() counts as a change.
            stored = new Object[] {"", new Integer(supplierType.getSelectedIndex()), "", "F", new Integer(0), new Long(addressID),
                                   "", "", "", "", new Integer(0), "", "F", new Double(0), flag(includeOnStockForecast), "F",
                                   "", "", "", "", ""};
            // For a new record, any brand already in the list counts as a change.
            if (supplierBrands.size() > 0) {
                return true;
            }
        }
        // Strings are compared exactly against the stored value, with null read as ""; every other
        // value is compared through number(), so a screen Integer 1 matches a stored 1 of any
        // numeric type.
        for (int i = 0; i < screen.length; i++) {
            if (screen[i] instanceof String) {
                if (!screen[i].equals(text(stored[i]))) {
                    return true;
                }
            } else if (number(screen[i]) != number(stored[i])) {
                return true;
            }
        }
        // The child panels are checked only once the main fields match.
        return address.modified() || otherAddresses.modified() || contacts.modified() || webUsers.modified();
    }

    @Override
    public void addKeyListener(KeyListener l) {
        // Each field gets the listener itself, since key events go to the focused component and
        // not to this panel.
        supplierName.addKeyListener(l);
        supplierType.addKeyListener(l);
        accountNo.addKeyListener(l);
        inactive.addKeyListener(l);
        addressType.addKeyListener(l);
        phoneNumber.addKeyListener(l);
        faxNumber.addKeyListener(l);
        emailAddress.addKeyListener(l);
        website.addKeyListener(l);
        currency.addKeyListener(l);
        paymentTerms.addKeyListener(l);
        dutyPaid.addKeyListener(l);
        leadTimeInWeeks.addKeyListener(l);
        includeOnStockForecast.addKeyListener(l);
        excludeCurrentMonthFromSalesReport.addKeyListener(l);
        emailPurchaseOrderTo.addKeyListener(l);
        emailPurchaseOrderCC.addKeyListener(l);
        emailPurchaseOrderBCC.addKeyListener(l);
        emailedPurchaseOrderDirectory.addKeyListener(l);
        notes.addKeyListener(l);
        address.addKeyListener(l);
        otherAddresses.addKeyListener(l);
        contacts.addKeyListener(l);
    }

    /**
     * Deletes a supplier with its addresses, contacts, brands and web users, and commits. A
     * supplier that products, POS products, purchase orders or warehouse, shipping or storage
     * costs refer to is refused.
     */
    public static void deleteSupplier(long supplierID) throws Exception {
        try {
            String name = "";
            long mainAddressID = 0;
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select Name, AddressID from tblSupplier where ID = ?");
            statement.setLong(1, supplierID);
            ResultSet resultSet = statement.executeQuery();
            // If no row exists, the name stays "" and no main address is added to the list for
            // deletion.
            if (resultSet.next()) {
                name = trim(resultSet.getString(1));
                mainAddressID = resultSet.getLong(2);
            }
            statement.close();

            // Each pair is a table that refers to suppliers through SupplierID and the wording
            // used in the refusal message.
            String[][] users = {{"tblProduct", "one or more product"}, {"tblPOSProduct", "one or more POS product"},
                                {"tblPurchaseOrder", "one or more purchase order"}, {"tblWarehouseRHD", "a warehouse's RH&D costs"},
                                {"tblWarehouseWeeklyStorage", "a warehouse's storage costs"}, {"tblShippingCompanyCost", "a shipping company's costs"}};
            for (int i = 0; i < users.length; i++) {
                // The first table with a matching row stops the delete; the exception is caught
                // below, which rolls back and rethrows it.
                if (!getIDs("select 0 from " + users[i][0] + " where SupplierID = ?", supplierID).isEmpty()) {
                    throw new Exception("Supplier '" + name + "' has been assigned to " + users[i][1]);
                }
            }

            // The address IDs are collected before the link rows that list them are deleted.
            Vector<Long> addressIDs = getIDs("select AddressID from tblSupplierAddress where SupplierID = ?", supplierID);
            if (mainAddressID != 0) {
                addressIDs.addElement(new Long(mainAddressID));
            }
            for (Long addressID : addressIDs) {
                update("delete from tblAddress where ID = ?", addressID.longValue());
            }
            // Contacts are deleted through EntityContacts while tblSupplierContact can still list
            // their IDs.
            for (Long contactID : getIDs("select ContactID from tblSupplierContact where SupplierID = ?", supplierID)) {
                EntityContacts.deleteContact(contactID.longValue());
            }
            update("delete from tblSupplierAddress where SupplierID = ?", supplierID);
            update("delete from tblSupplierContact where SupplierID = ?", supplierID);
            update("delete from tblSupplierBrand where SupplierID = ?", supplierID);
            update("delete from tblSupplierWebUser where SupplierID = ?", supplierID);
            // The supplier row goes last, after every row that refers to it.
            update("delete from tblSupplier where ID = ?", supplierID);

            // Unlike save, this method commits its own work.
            DatabaseManager.commit("db");
        } catch (SQLException ex) {
            // A failed rollback is ignored so the original database error is the one reported.
            try {
                DatabaseManager.rollback("db");
            } catch (Exception e) {
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception e) {
            }
            throw ex;
        }
    }

    /**
     * Returns the first column of every result row as a Long; an empty list means no row matched.
     */
    private static Vector<Long> getIDs(String query, long supplierID) throws SQLException {
        Vector<Long> ids = new Vector<Long>();
        PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
        statement.setLong(1, supplierID);
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            ids.addElement(new Long(resultSet.getLong(1)));
        }
        statement.close();
        return ids;
    }

    /**
     * Runs one statement whose single parameter is the given ID.
     */
    private static void update(String sql, long id) throws SQLException {
        PreparedStatement statement = DatabaseManager.prepareStatement("db", sql);
        statement.setLong(1, id);
        statement.executeUpdate();
        statement.close();
    }

    public void dialogClosed() {
        // Returns focus to this panel after a dialog closes.
        requestFocus();
    }

    public String getSupplierName() {
        return supplierName.getText().trim();
    }

    public Address getAddress() {
        return address.getAddress();
    }

    public String getPhoneNumber() {
        return phoneNumber.getText().trim();
    }

    public String getFaxNumber() {
        return faxNumber.getText().trim();
    }

    public String getEmailAddress() {
        return emailAddress.getText().trim();
    }

    /**
     * Returns the type's display name ("", "Products" or "POS"), not the index that is stored.
     */
    public String getSupplierType() {
        return (String)supplierType.getSelectedItem();
    }
}
