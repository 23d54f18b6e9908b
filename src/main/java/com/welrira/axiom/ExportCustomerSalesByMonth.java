/*
 * Builds a non-modal dialog that exports, for a date range, how many cases of each product each
 * matching customer took in each month, and opens the result as a spreadsheet. The constructor
 * fills the customer, sales rep, supplier and category pickers from the database. Each picker is
 * backed by parallel name and ID vectors whose index 0 is a blank no-filter entry. Start launches
 * ExportThread, which reads matching customers' sales orders and, when asked, reserve warehouses'
 * transfer orders, merging lines into one CustomerSalesMonthlyTotals per customer and product
 * while posting progress to the event thread. When a run finishes without a cancel,
 * getReportDetails turns the sorted totals into tagged rows for ExportCustomerSalesByMonthToExcel,
 * and the written file is opened with the desktop's default program.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Owns both the dialog and the worker thread. ExportThread reads the filter widgets directly while
 * it runs, and its per-customer queries read them again on each pass, so changing a filter
 * mid-export changes the queries for later customers.
 */
public class ExportCustomerSalesByMonth {

  /**
   * Indexed by Calendar.MONTH, which counts from 0 for January, to label the report's month
   * columns.
   */
  private final static String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  /**
   * Owner of the dialog; the error message boxes use Params.frame instead.
   */
  private JFrame parent;
  private EscapeDialog dialog;

  /**
   * Both dates must be set before an export can start; text typed into either is reparsed when the
   * field loses focus.
   */
  private JDateChooser dateFromParam = new JDateChooser();
  private JDateChooser dateToParam = new JDateChooser();
  /**
   * Built from Params.customerTypes, so its selected index is also used to index
   * Params.customerTypeIDs; index 0 is treated as no filter.
   */
  private AutoCompleteComboBox customerTypeParam = new AutoCompleteComboBox(Arrays.asList(Params.customerTypes));
  /**
   * Starts empty and receives customerNames in getCustomers; the next three pickers are filled the
   * same way from their own name vectors.
   */
  private AutoCompleteComboBox customerParam = new AutoCompleteComboBox(new Vector());
  private AutoCompleteComboBox salesRepParam = new AutoCompleteComboBox(new Vector());
  private AutoCompleteComboBox supplierParam = new AutoCompleteComboBox(new Vector());
  private AutoCompleteComboBox productCategoryParam = new AutoCompleteComboBox(new Vector());
  /**
   * Display names of the chosen products. Entry i here matches productIDs entry i; showProduct
   * adds to both together and deleteProduct removes from both at the same index.
   */
  private DefaultListModel productsParamModel = new DefaultListModel();
  private JList productsParam = new JList(productsParamModel);
  private JButton addProduct = new JButton(Images.addIcon);
  private JButton deleteProduct = new JButton(Images.deleteIcon);
  /**
   * IDs of the chosen products. Empty means no product filter; exactly one switches
   * getReportDetails to the single-product layout.
   */
  private Vector<Long> productIDs = new Vector<Long>();
  /**
   * Samples and Non Samples together decide the Samples clause on sales orders, and with both
   * cleared the sales order pass is skipped entirely. Reserve Accounts adds transfers to reserve
   * warehouses.
   */
  private JCheckBox includeSamples = new JCheckBox(" Samples", false);
  private JCheckBox includeNonSamples = new JCheckBox(" Non Samples", true);
  private JCheckBox includeReserveAccounts = new JCheckBox(" Reserve Accounts", false);
  private JButton start = new JButton("Start");
  private JButton cancel = new JButton("Cancel");
  private JProgressBar progressBar;
  private JLabel progressLabel;

  /**
   * Written by the export thread. numberOfRecords holds the count query's result and recordCount
   * the rows handled so far; both are reset when the transfer pass starts, so the bar restarts.
   */
  private int numberOfRecords = 0;
  private int recordCount = 0;
  /**
   * Null until the first Start. It is kept after a run ends so that getReportDetails can read the
   * totals.
   */
  private ExportThread exportThread = null;

  /**
   * Parallel lists: the name at position i belongs to the ID at position i, with a blank entry at
   * index 0 (ID 0, or an empty ID for users) that stands for no filter. The user, supplier and
   * category pairs below follow the same layout.
   */
  private Vector<Integer> customerIDs = new Vector<Integer>();
  private Vector<String> customerNames = new Vector<String>();
  private Vector<String> userIDs = new Vector<String>();
  private Vector<String> userNames = new Vector<String>();
  private Vector<Integer> supplierIDs = new Vector<Integer>();
  private Vector<String> supplierNames = new Vector<String>();
  private Vector<Integer> productCategoryIDs = new Vector<Integer>();
  private Vector<String> productCategoryNames = new Vector<String>();

  /**
   * The open product chooser, if any; addProduct closes it before opening another.
   */
  private ChooseProduct chooseProduct;

  /**
   * Loads all four picker lists before building the dialog. The loaders share one try, so a
   * failure in one skips the later ones and shows only a message; the dialog is still built, with
   * the skipped pickers left empty.
   */
  public ExportCustomerSalesByMonth(JFrame parent) {
    this.parent = parent;
    try {
      getCustomers();
      getUsers();
      getSuppliers();
      getProductCategories();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    createDialog();
  }

  /**
   * Lays out the parameter rows, product list, progress area and buttons, then centres and shows
   * the dialog. The dialog is non-modal, so this returns while it stays open.
   */
  private void createDialog() {
    dialog = new EscapeDialog(parent, "Customer Sales By Month", false);
    // Closing the window by any route asks a running export to stop. The thread then finishes on
    // its own and reports false, so no spreadsheet is written.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
      }

      // windowClosing covers the title-bar close, and windowClosed covers a dispose from Cancel or
      // elsewhere; calling cancel twice only sets the flag again.
      public void windowClosing(WindowEvent e) {
        if (exportThread != null) {
          exportThread.cancel();
        }
      }

      public void windowClosed(WindowEvent e) {
        if (exportThread != null) {
          exportThread.cancel();
        }
      }
    });
    // With the null date button a date can be cleared, which then fails startExport's check.
    dateFromParam.getJCalendar().setNullDateButtonVisible(true);
    dateFromParam.getJCalendar().setTodayButtonVisible(true);
    dateFromParam.setPreferredSize(new Dimension(140, 20));
    ((JTextFieldDateEditor) dateFromParam.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor) evt.getSource();
        try {
          dateField.setDate(Params.getDate(dateField.getText()));
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });
    dateToParam.getJCalendar().setNullDateButtonVisible(true);
    dateToParam.getJCalendar().setTodayButtonVisible(true);
    dateToParam.setPreferredSize(new Dimension(140, 20));
    ((JTextFieldDateEditor) dateToParam.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor) evt.getSource();
        try {
          dateField.setDate(Params.getDate(dateField.getText()));
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });
    customerTypeParam.setEditable(true);
    customerTypeParam.setBackground(Color.white);
    customerTypeParam.setStrict(true);
    customerTypeParam.setPreferredSize(new Dimension(100, 20));
    customerParam.setEditable(true);
    customerParam.setBackground(Color.white);
    customerParam.setStrict(true);
    salesRepParam.setEditable(true);
    salesRepParam.setBackground(Color.white);
    salesRepParam.setFont(salesRepParam.getFont().deriveFont(Font.PLAIN));
    salesRepParam.setStrict(true);
    supplierParam.setEditable(true);
    supplierParam.setBackground(Color.white);
    supplierParam.setStrict(true);
    productCategoryParam.setEditable(true);
    productCategoryParam.setBackground(Color.white);
    productCategoryParam.setStrict(true);
    // A JList allows several rows to be selected by default, and deleteProduct removes every
    // selected row.
    JScrollPane productsPane = new JScrollPane(productsParam);
    productsPane.setPreferredSize(new Dimension(600, 100));
    addProduct.setPreferredSize(new Dimension(22, 22));
    addProduct.setToolTipText("Add a product");
    addProduct.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        addProduct();
      }
    });
    deleteProduct.setPreferredSize(new Dimension(22, 22));
    deleteProduct.setToolTipText("Delete a product");
    deleteProduct.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        deleteProduct();
      }
    });
    // Scale of 0 to 100, filled by setProgress as a percentage of the customers or warehouses
    // processed.
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setPreferredSize(new Dimension(800, 25));
    progressBar.setStringPainted(true);
    progressLabel = new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
    progressLabel.setForeground(Color.black);
    start.setMnemonic('S');
    start.setPreferredSize(new Dimension(80, 25));
    // The date checks and the already-running check in startExport surface here as message boxes.
    start.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          startExport();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    cancel.setMnemonic('C');
    cancel.setPreferredSize(new Dimension(80, 25));
    // Stops a running export, then closes the dialog; the dispose fires windowClosed, which calls
    // cancel again with no further effect.
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (exportThread != null) {
          exportThread.cancel();
        }
        dialog.dispose();
      }
    });
    JPanel datePanel = new JPanel();
    datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    datePanel.add(dateFromParam);
    datePanel.add(new JLabel("    To: "));
    datePanel.add(dateToParam);
    JPanel customerTypePanel = new JPanel();
    customerTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    customerTypePanel.add(customerTypeParam);
    JPanel customerPanel = new JPanel();
    customerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    customerPanel.add(customerParam);
    JPanel salesRepPanel = new JPanel();
    salesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    salesRepPanel.add(salesRepParam);
    JPanel supplierPanel = new JPanel();
    supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    supplierPanel.add(supplierParam);
    JPanel productCategoryPanel = new JPanel();
    productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    productCategoryPanel.add(productCategoryParam);
    JPanel productControlButtonsPanel = new JPanel();
    productControlButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    productControlButtonsPanel.add(addProduct);
    productControlButtonsPanel.add(deleteProduct);
    JPanel productControlPanel = new JPanel();
    productControlPanel.setLayout(new BorderLayout(0, 0));
    productControlPanel.add(productControlButtonsPanel, BorderLayout.NORTH);
    JPanel productPanel = new JPanel();
    productPanel.setLayout(new BorderLayout(0, 0));
    productPanel.add(productsPane, BorderLayout.CENTER);
    productPanel.add(productControlPanel, BorderLayout.EAST);
    JPanel includePanel = new JPanel();
    includePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    includePanel.add(includeSamples);
    includePanel.add(new JLabel("  "));
    includePanel.add(includeNonSamples);
    includePanel.add(new JLabel("  "));
    includePanel.add(includeReserveAccounts);
    JPanel labelsPanel1 = new JPanel();
    // The six rows must stay in the same order as fieldsPanel1's six rows so that each label sits
    // beside its field.
    labelsPanel1.setLayout(new GridLayout(6, 0, 0, 7));
    labelsPanel1.add(new JLabel("Date from: "));
    labelsPanel1.add(new JLabel("Customer type: "));
    labelsPanel1.add(new JLabel("Customer: "));
    labelsPanel1.add(new JLabel("Sales rep: "));
    labelsPanel1.add(new JLabel("Supplier: "));
    labelsPanel1.add(new JLabel("Product category: "));
    JPanel fieldsPanel1 = new JPanel();
    fieldsPanel1.setLayout(new GridLayout(6, 0, 0, 3));
    fieldsPanel1.add(datePanel);
    fieldsPanel1.add(customerTypePanel);
    fieldsPanel1.add(customerPanel);
    fieldsPanel1.add(salesRepPanel);
    fieldsPanel1.add(supplierPanel);
    fieldsPanel1.add(productCategoryPanel);
    JPanel labelsPanel2 = new JPanel();
    labelsPanel2.setLayout(new GridLayout(1, 0, 0, 7));
    labelsPanel2.add(new JLabel("Include: "));
    labelsPanel2.setBorder(new EmptyBorder(0, 0, 0, 49));
    JPanel fieldsPanel2 = new JPanel();
    fieldsPanel2.setLayout(new GridLayout(1, 0, 0, 3));
    fieldsPanel2.add(includePanel);
    JPanel paramsPanel1 = new JPanel();
    paramsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    paramsPanel1.add(labelsPanel1);
    paramsPanel1.add(fieldsPanel1);
    JPanel paramsPanel2 = new JPanel();
    paramsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    paramsPanel2.add(labelsPanel2);
    paramsPanel2.add(fieldsPanel2);
    JPanel productsPanel = new JPanel();
    productsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    productsPanel.add(new JLabel("Product(s):            "));
    productsPanel.add(productPanel);
    JPanel progressPanel = new JPanel();
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    progressPanel.add(progressBar);
    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    labelPanel.add(progressLabel);
    Box detailBox = Box.createVerticalBox();
    Box paramsBox1 = Box.createHorizontalBox();
    Box productsBox = Box.createHorizontalBox();
    Box paramsBox2 = Box.createHorizontalBox();
    Box progressBox = Box.createHorizontalBox();
    Box labelBox = Box.createHorizontalBox();
    paramsBox1.add(paramsPanel1);
    productsBox.add(productsPanel);
    paramsBox2.add(paramsPanel2);
    progressBox.add(progressPanel);
    labelBox.add(labelPanel);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(paramsBox1);
    detailBox.add(Box.createVerticalStrut(5));
    detailBox.add(productsBox);
    detailBox.add(Box.createVerticalStrut(5));
    detailBox.add(paramsBox2);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2, 0, 0, 10));
    buttonPanel.add(start);
    buttonPanel.add(cancel);
    JPanel dialogPanel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    dialogPanel.setLayout(layout);
    constraints.anchor = GridBagConstraints.NORTH;
    layout.setConstraints(detailBox, constraints);
    dialogPanel.add(detailBox);
    // The large top inset places Start and Cancel lower down, beside the detail box, rather than
    // level with its top.
    constraints.insets = new Insets(260, 10, 0, 0);
    layout.setConstraints(buttonPanel, constraints);
    dialogPanel.add(buttonPanel);
    dialogPanel.setBorder(new EmptyBorder(0, 5, 0, 10));
    dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    dialog.getContentPane().add(dialogPanel);
    dialog.pack();
    // The size is clamped to the screen and then centred. For example, a 1000 by 600 dialog on a
    // 1920 by 1080 screen is placed at (460, 240).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    if (dialogSize.height > screenSize.height) {
      dialogSize.height = screenSize.height;
    }
    if (dialogSize.width > screenSize.width) {
      dialogSize.width = screenSize.width;
    }
    dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    dialog.setVisible(true);
  }

  /**
   * Returns the ID of the first entry whose display name matches. Because the match is on display
   * text, two customers that format to the same name resolve to the first of them.
   */
  private int getCustomerID(String customerName) {
    Integer customerID = null;
    int i = customerNames.indexOf(customerName);
    if (i >= 0) {
      customerID = customerIDs.elementAt(i);
    }
    return customerID;
  }

  /**
   * Reads every customer with a left join to its address, so customers without an address still
   * appear, and builds each display name from the trimmed trading name and some address parts
   * through Params.getCustomerName. Rows with a null trading name are skipped, and the order
   * follows TradingName.
   */
  private void getCustomers() throws Exception {
    customerIDs.removeAllElements();
    customerNames.removeAllElements();
    // Index 0 is the blank any-customer entry; the getSelectedIndex() > 0 tests elsewhere rely on
    // it.
    customerIDs.addElement(new Integer(0));
    customerNames.addElement("");
    String query = " select tblCustomer.ID,\t tblCustomer.TradingName,        tblAddress.Line1,        tblAddress.Line2,        tblAddress.Line3,        tblAddress.Town,        tblAddress.County,        tblAddress.Postcode,        tblAddress.Country" + " from   tblCustomer left join tblAddress" + " on     tblAddress.ID = tblCustomer.AddressID order by tblCustomer.TradingName";
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      while (resultSet.next()) {
        int customerID = resultSet.getInt(1);
        String customerName = resultSet.getString(2);
        String addressLine1 = resultSet.getString(3);
        String addressLine2 = resultSet.getString(4);
        String addressLine3 = resultSet.getString(5);
        String addressTown = resultSet.getString(6);
        String addressCounty = resultSet.getString(7);
        String addressPostcode = resultSet.getString(8);
        String addressCountry = resultSet.getString(9);
        if (customerName != null) {
          customerName = Params.getCustomerName(customerName.trim(), addressLine1, addressTown, addressPostcode);
          customerIDs.addElement(new Integer(customerID));
          customerNames.addElement(customerName);
        }
      }
      resultSet.close();
    } catch (SQLException ex) {
      // SQL errors are rethrown as plain exceptions that carry the SQL state and the vendor code.
      // Each query in this class wraps its errors this way, and here the constructor shows the
      // result as a message.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
    customerParam.setDataList(customerNames);
    customerParam.setPreferredSize(new Dimension(700, 20));
  }

  /**
   * Fills the sales rep picker ordered by name. With security on and a user other than SYSTEM,
   * only the current user and the TaskUserID entries recorded for that user in tblTaskAccessRights
   * are listed. A blank name falls back to the user's ID.
   */
  private void getUsers() throws Exception {
    userIDs.removeAllElements();
    userNames.removeAllElements();
    userIDs.addElement("");
    userNames.addElement("");
    String query = " select UserID," + "\t UserName from" + "\t tblUser";
    if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
      query += " where  (UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'" + " or UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
    }
    query += " order by UserName";
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      while (resultSet.next()) {
        String userID = resultSet.getString(1);
        String userName = resultSet.getString(2);
        if (userID != null) {
          userID = userID.trim();
        }
        if (userName != null) {
          userName = userName.trim();
        }
        if ((userName == null || userName.equals("")) && userID != null) {
          userName = userID;
        }
        // Two users sharing a name: the second is listed with its ID, so it can be chosen.
        if (userNames.contains(userName)) {
          // For example, two users both named X with IDs A and B are listed as X and X (B).
          userName += " (" + userID + ")";
        }
        userIDs.addElement(userID);
        userNames.addElement(userName);
      }
      resultSet.close();
    } catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
    salesRepParam.setDataList(userNames);
    salesRepParam.setPreferredSize(new Dimension(170, 20));
  }

  /**
   * Maps a picker label back to its user ID. A null label is first treated as the blank entry, and
   * both that entry and a label not in the list give an empty ID.
   */
  private String getUserID(String userName) {
    String userID = "";
    if (userName == null) {
      userName = "";
    }
    int i = userNames.indexOf(userName);
    if (i >= 0) {
      userID = userIDs.elementAt(i);
    }
    return userID;
  }

  /**
   * Fills the supplier picker, ordered by name, with suppliers of the type the query selects that
   * are not marked inactive. A null name is kept as a null entry so that the two vectors stay
   * aligned.
   */
  private void getSuppliers() throws Exception {
    supplierIDs.removeAllElements();
    supplierNames.removeAllElements();
    supplierIDs.addElement(new Integer(0));
    supplierNames.addElement("");
    String query = " select ID," + "\t Name from" + "\t tblSupplier where  SupplierType = 1 and " + "   Inactive = 'F' order by Name";
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      while (resultSet.next()) {
        int supplierID = resultSet.getInt(1);
        String supplierName = resultSet.getString(2);
        if (supplierName != null) {
          supplierName = supplierName.trim();
        }
        supplierIDs.addElement(new Integer(supplierID));
        supplierNames.addElement(supplierName);
      }
      resultSet.close();
    } catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
    supplierParam.setDataList(supplierNames);
    supplierParam.setPreferredSize(new Dimension(300, 20));
  }

  /**
   * Scans for the first equal name and returns its ID. When nothing matches it returns 0, which is
   * also the blank entry's ID.
   */
  private int getSupplierID(String supplierName) {
    int supplierID = 0;
    for (int i = 0; i < supplierNames.size(); i++) {
      if (supplierName.equals(supplierNames.elementAt(i))) {
        supplierID = supplierIDs.elementAt(i);
        break;
      }
    }
    return supplierID;
  }

  /**
   * Returns the ID of the first category with this name.
   */
  private int getProductCategoryID(String productCategoryName) {
    Integer productCategoryID = null;
    int i = productCategoryNames.indexOf(productCategoryName);
    if (i >= 0) {
      productCategoryID = productCategoryIDs.elementAt(i);
    }
    return productCategoryID;
  }

  /**
   * Lists all categories ordered by name, with the same blank first entry as the other pickers.
   */
  private void getProductCategories() throws Exception {
    productCategoryIDs.removeAllElements();
    productCategoryNames.removeAllElements();
    productCategoryIDs.addElement(new Integer(0));
    productCategoryNames.addElement("");
    String query = " select ID," + "\t Name from" + "\t tblProductCategory order by Name";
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
    productCategoryParam.setDataList(productCategoryNames);
    productCategoryParam.setPreferredSize(new Dimension(200, 20));
  }

  /**
   * Opens a new product chooser in customer sales mode and passes this object to it. Any earlier
   * chooser is closed first, so only one is open at a time.
   */
  private void addProduct() {
    if (chooseProduct != null) {
      chooseProduct.close();
    }
    chooseProduct = new ChooseProduct(this, Params.frame, ChooseProduct.mode_CUSTOMER_SALES, 0L, 0, 0L, 0);
  }

  /**
   * Gathers the selected rows' IDs first, then removes each one by looking its ID up again,
   * because every removal shifts the later indexes. For example, selecting rows 1 and 3 of a, b,
   * c, d removes b, then finds d by its ID at its new index 2.
   */
  private void deleteProduct() {
    Vector<Long> deleteProductIDs = new Vector<Long>();
    for (int i = 0; i < productsParam.getSelectedIndices().length; i++) {
      int idx = productsParam.getSelectedIndices()[i];
      deleteProductIDs.addElement(productIDs.elementAt(idx));
    }
    for (int i = 0; i < deleteProductIDs.size(); i++) {
      Long productID = deleteProductIDs.elementAt(i);
      int idx = productIDs.indexOf(productID);
      if (idx >= 0) {
        productsParamModel.removeElementAt(idx);
        productIDs.removeElementAt(idx);
      }
    }
  }

  /**
   * Adds products by ID, reading each product's name from tblProduct and appending the name and
   * the ID together so that the list and productIDs stay aligned. A product whose name is already
   * listed is skipped, so two products sharing a name cannot both be chosen. SQL errors are
   * rethrown wrapped.
   */
  public void showProduct(Vector<Long> productIDs) throws Exception {
    for (int i = 0; i < productIDs.size(); i++) {
      long productID = productIDs.elementAt(i);
      String productCode = null;
      String productName = null;
      // The ID is a long, so it goes into the query as a bare number.
      String query = " select ProductCode," + "        ProductName from" + "   tblProduct where  ID = " + productID;
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if (resultSet.next()) {
          productCode = resultSet.getString(1);
          productName = resultSet.getString(2);
          if (productCode != null) {
            productCode = productCode.trim();
          }
          if (productName != null) {
            productName = productName.trim();
          }
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      if (productsParamModel.indexOf(productName) < 0) {
        productsParamModel.addElement(productName);
        this.productIDs.addElement(new Long(productID));
      }
    }
  }

  /**
   * Copies the counters on the calling thread and applies them on the event thread, where Swing
   * components may be changed. For 37 of 150 records the ratio is 0.2467, which rounds to 25, so
   * the bar shows 25% and the label reads 37 records exported [out of 150].
   */
  private void setProgress() {
    final int count = recordCount;
    final int total = numberOfRecords;
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        Double progressPct = new Double(Math.round((double) count / (double) total * 100.0));
        int progress = progressPct.intValue();
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");
        NumberFormat numberFormat = NumberFormat.getInstance();
        progressLabel.setText("    " + numberFormat.format(count) + " records exported [out of " + numberFormat.format(total) + "]");
      }
    });
  }

  /**
   * Shows a worker failure on the event thread and then closes the dialog; the worker's run method
   * ends right after posting this.
   */
  private void exportThreadException(final String exceptionMessage, final String exceptionTitle) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
        dialog.dispose();
      }
    });
  }

  /**
   * Both dates are required. The thrown message is shown by the Start button's handler. A click
   * while an export is still running is refused; otherwise a new thread starts and exportThread
   * refers to it.
   */
  private void startExport() throws Exception {
    if (dateFromParam.getDate() == null) {
      dateFromParam.requestFocus();
      throw new Exception("Enter a from date");
    }
    if (dateToParam.getDate() == null) {
      dateToParam.requestFocus();
      throw new Exception("Enter a to date");
    }
    // isAlive turns false once run returns. A cancelled thread still blocks Start until it reaches
    // a keepRunning check and returns.
    if (exportThread != null && exportThread.isAlive()) {
      throw new Exception("An export is already running");
    }
    // The old thread object is replaced, so its totals are dropped and the new thread starts with
    // an empty list.
    exportThread = new ExportThread();
    exportThread.start();
  }

  /**
   * Called from the export thread, which hands the work to the event thread. The dialog closes
   * either way, and the Excel file is written and opened only when the flag is true.
   */
  private void exportCompleted(final boolean exportCompleted) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        dialog.dispose();
        if (exportCompleted) {
          // exportToExcel reads the thread's totals, so it has to run after the worker has
          // finished, as it does here.
          exportToExcel();
        }
      }
    });
  }

  /**
   * Builds the row list passed to ExportCustomerSalesByMonthToExcel. Each row is a Vector whose
   * first element is a tag naming the row type ("Titles", "ProductHeading", "Customer",
   * "CustomerHeading", "ProductCategoryHeading", "Product", the spacers and the totals), followed
   * by that row's data. The grouping below depends on monthlyTotals already being sorted by
   * customer name and ID, then category, then product, so that each group's records sit next
   * to each other.
   */
  private Vector getReportDetails() {
    // Both bounds come from the choosers, which startExport has checked are set.
    LightDateField dateFrom = new LightDateField();
    dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    dateFrom.setDate(dateFromParam.getDate());
    LightDateField dateTo = new LightDateField();
    dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    dateTo.setDate(dateToParam.getDate());
    // dt below is also set to midnight. The month walk includes the last day only while midnight
    // of that day is not after dateTo's date.
    dateFrom.getDate().set(Calendar.HOUR_OF_DAY, 0);
    dateFrom.getDate().set(Calendar.MINUTE, 0);
    dateFrom.getDate().set(Calendar.SECOND, 0);
    dateFrom.getDate().set(Calendar.MILLISECOND, 0);
    dateTo.getDate().set(Calendar.HOUR_OF_DAY, 0);
    dateTo.getDate().set(Calendar.MINUTE, 0);
    dateTo.getDate().set(Calendar.SECOND, 0);
    dateTo.getDate().set(Calendar.MILLISECOND, 0);
    Vector<Vector> reportDetails = new Vector<Vector>();
    Vector<Object> detailLine = new Vector<Object>();
    // Taken from the thread of the last run, so exportThread has to be set when this is called.
    Vector<CustomerSalesMonthlyTotals> monthlyTotals = exportThread.getMonthlyTotals();
    Vector<String> titles = new Vector<String>();
    // dt starts on the from date's calendar day and then moves forward one day at a time.
    Calendar dt = Calendar.getInstance();
    dt.set(Calendar.DAY_OF_MONTH, dateFrom.getDate().get(Calendar.DAY_OF_MONTH));
    dt.set(Calendar.MONTH, dateFrom.getDate().get(Calendar.MONTH));
    dt.set(Calendar.YEAR, dateFrom.getDate().get(Calendar.YEAR));
    dt.set(Calendar.HOUR_OF_DAY, 0);
    dt.set(Calendar.MINUTE, 0);
    dt.set(Calendar.SECOND, 0);
    dt.set(Calendar.MILLISECOND, 0);
    // One column title per month touched by the date range
    int currentMonth = -1;
    int currentYear = -1;
    while (!dt.after(dateTo.getDate())) {
      // A title is added for the month just left whenever the month or year changes, and the final
      // month is added after the loop. From 15 Nov to 10 Feb of the next year this gives Nov, Dec,
      // Jan, Feb. A range over more than twelve months repeats names, and a from date after the to
      // date gives no titles.
      if (dt.get(Calendar.MONTH) != currentMonth && currentMonth != -1 || dt.get(Calendar.YEAR) != currentYear && currentYear != -1) {
        titles.addElement(monthNames[currentMonth]);
      }
      currentMonth = dt.get(Calendar.MONTH);
      currentYear = dt.get(Calendar.YEAR);
      dt.add(Calendar.DATE, 1);
    }
    if (currentMonth != -1 && currentYear != -1) {
      titles.addElement(monthNames[currentMonth]);
    }
    int numMonths = titles.size();
    // Running per-month and overall totals. They are kept per customer in the grouped layout and
    // for the whole report in the single-product layout.
    float customerTotals[] = new float[numMonths];
    float customerTotal = 0;
    CustomerSalesMonthlyTotals record = null;
    detailLine = new Vector<Object>();
    // The first row always carries the month titles.
    detailLine.addElement("Titles");
    detailLine.addElement(titles);
    reportDetails.addElement(detailLine);
    long customerID = 0;
    long productCategoryID = 0;
    // Each record is one customer and product pair with its per-month figures and row total.
    for (int i = 0; i < monthlyTotals.size(); i++) {
      record = monthlyTotals.elementAt(i);
      // With exactly one chosen product, every record shares that product. The rows are then one
      // per customer under a single heading, and the totals run across all customers.
      if (productIDs.size() == 1) {
        if (i == 0) {
          detailLine = new Vector<Object>();
          detailLine.addElement("ProductHeading");
          detailLine.addElement(record.getProductDescription());
          // The heading row carries the number of month columns.
          detailLine.addElement(new Integer(titles.size()));
          reportDetails.addElement(detailLine);
        }
        detailLine = new Vector<Object>();
        detailLine.addElement("Customer");
        detailLine.addElement(record.getCustomerName());
        detailLine.addElement(record.getMonthlyTotals());
        detailLine.addElement(new Float(record.getTotal()));
        reportDetails.addElement(detailLine);
        // Position j in the record's monthly list is added into column j, so that list must hold
        // one entry per title, in title order.
        for (int j = 0; j < record.getMonthlyTotals().size(); j++) {
          customerTotals[j] += record.getMonthlyTotals().elementAt(j).getTotal();
          customerTotal += record.getMonthlyTotals().elementAt(j).getTotal();
        }
      } else {
        // A change of customer closes the previous customer's block with a spacer, a totals row
        // and another spacer, then opens a heading that counts the new customer's records. For
        // records (A,c1,p1), (A,c1,p2), (A,c2,p3), (B,c1,p4), the rows are: CustomerHeading A 3,
        // ProductCategoryHeading c1 2, Product p1, Product p2, ProductCategorySpacer,
        // ProductCategoryHeading c2 1, Product p3, A's totals block, then B's heading.
        if (record.getCustomerID() != customerID) {
          // A customerID of 0 marks that no customer block is open yet, so nothing is closed
          // before the first heading.
          if (customerID != 0) {
            detailLine = new Vector<Object>();
            detailLine.addElement("CustomerTotalSpacer");
            reportDetails.addElement(detailLine);
            detailLine = new Vector<Object>();
            detailLine.addElement("CustomerTotals");
            detailLine.addElement(customerTotals);
            detailLine.addElement(new Float(customerTotal));
            reportDetails.addElement(detailLine);
            detailLine = new Vector<Object>();
            detailLine.addElement("CustomerTotalSpacer");
            reportDetails.addElement(detailLine);
            // A new array is made instead of clearing the old one, because the CustomerTotals row
            // just added holds a reference to the old array.
            customerTotals = new float[numMonths];
            customerTotal = 0;
          }
          customerID = record.getCustomerID();
          // Resetting the category gives the new customer's first category a heading even when it
          // matches the last customer's. A product with no category reads back as ID 0 with an
          // empty name, which sorts first, so such products appear before any category heading.
          productCategoryID = 0;
          int numProducts = 0;
          // Counts forward over this customer's run of records, which the sort keeps together.
          for (int j = i; j < monthlyTotals.size(); j++) {
            CustomerSalesMonthlyTotals rec = monthlyTotals.elementAt(j);
            if (rec.getCustomerID() != customerID) {
              break;
            }
            numProducts++;
          }
          detailLine = new Vector<Object>();
          detailLine.addElement("CustomerHeading");
          detailLine.addElement(record.getCustomerName());
          detailLine.addElement(new Integer(numProducts));
          reportDetails.addElement(detailLine);
        }
        // A category change within a customer adds a spacer, unless it is that customer's first
        // category, and then a heading with the count of the category's records.
        if (record.getProductCategoryID() != productCategoryID) {
          if (productCategoryID != 0) {
            detailLine = new Vector<Object>();
            detailLine.addElement("ProductCategorySpacer");
            reportDetails.addElement(detailLine);
          }
          productCategoryID = record.getProductCategoryID();
          int numProducts = 0;
          for (int j = i; j < monthlyTotals.size(); j++) {
            CustomerSalesMonthlyTotals rec = monthlyTotals.elementAt(j);
            if (rec.getCustomerID() != customerID || rec.getProductCategoryID() != productCategoryID) {
              break;
            }
            numProducts++;
          }
          detailLine = new Vector<Object>();
          detailLine.addElement("ProductCategoryHeading");
          detailLine.addElement(record.getProductCategory());
          detailLine.addElement(new Integer(numProducts));
          reportDetails.addElement(detailLine);
        }
        // In the grouped layout each record becomes one Product row with its monthly figures and
        // row total.
        detailLine = new Vector<Object>();
        detailLine.addElement("Product");
        detailLine.addElement(record.getProductDescription());
        detailLine.addElement(record.getMonthlyTotals());
        detailLine.addElement(new Float(record.getTotal()));
        reportDetails.addElement(detailLine);
        for (int j = 0; j < record.getMonthlyTotals().size(); j++) {
          customerTotals[j] += record.getMonthlyTotals().elementAt(j).getTotal();
          customerTotal += record.getMonthlyTotals().elementAt(j).getTotal();
        }
      }
    }
    // The last group has no following record to close it, so its totals are added here. The
    // single-product layout always ends with a totals row, even with no records. The grouped
    // layout adds none when there were no records and leaves out the trailing spacer that the
    // earlier blocks got.
    if (productIDs.size() == 1) {
      detailLine = new Vector<Object>();
      detailLine.addElement("ProductTotalSpacer");
      reportDetails.addElement(detailLine);
      detailLine = new Vector<Object>();
      detailLine.addElement("ProductTotals");
      detailLine.addElement(customerTotals);
      detailLine.addElement(new Float(customerTotal));
      reportDetails.addElement(detailLine);
    } else {
      if (customerID != 0) {
        detailLine = new Vector<Object>();
        detailLine.addElement("CustomerTotalSpacer");
        reportDetails.addElement(detailLine);
        detailLine = new Vector<Object>();
        detailLine.addElement("CustomerTotals");
        detailLine.addElement(customerTotals);
        detailLine.addElement(new Float(customerTotal));
        reportDetails.addElement(detailLine);
      }
    }
    return reportDetails;
  }

  /**
   * Writes the file with Params.frame as the owner.
   */
  public void exportToExcel() {
    exportToExcel(Params.frame);
  }

  /**
   * Builds the title from the two dates in their display format, asks the Excel writer for a file
   * built from getReportDetails' rows, and opens it with the desktop's default program. A null
   * file skips the open step. Any failure, including one while opening, is shown as a message. A
   * finished export is needed, because getReportDetails reads exportThread's totals.
   */
  public void exportToExcel(JFrame parent) {
    LightDateField dateFrom = new LightDateField();
    dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    dateFrom.setDate(dateFromParam.getDate());
    LightDateField dateTo = new LightDateField();
    dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    dateTo.setDate(dateToParam.getDate());
    String reportTitle = "Harbor Beverages - Customer Sales By Month" + " From " + dateFrom.getText() + " To " + dateTo.getText();
    try {
      File exportFile = new ExportCustomerSalesByMonthToExcel(parent, reportTitle, getReportDetails()).writeToFile();
      if (exportFile != null) {
        Desktop.getDesktop().open(exportFile);
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Runs the database work off the event thread. Its totals list is filled only by this thread and
   * is read on the event thread after exportCompleted posts. Progress and the outcome reach Swing
   * only through the outer class's invokeLater wrappers.
   */
  class ExportThread extends Thread {

    /**
     * Volatile because cancel is called on the event thread while the passes read the flag on this
     * thread.
     */
    private volatile boolean keepRunning = true;
    private Vector<CustomerSalesMonthlyTotals> monthlyTotals = new Vector<CustomerSalesMonthlyTotals>();
    /**
     * Set true by a pass that reaches its end and false by a pass that is cancelled. If neither
     * pass runs it stays false, and nothing is exported.
     */
    private boolean exportCompleted = false;

    /**
     * Runs the sales order pass when either sample box is ticked, then the transfer pass when
     * Reserve Accounts is ticked, then sorts and reports. The flag passed on is the outcome of the
     * last pass that ran, so a finished sales pass followed by a cancelled transfer pass writes no
     * file. Any exception, including an interrupted sleep, goes to exportThreadException instead.
     */
    public void run() {
      try {
        if (includeSamples.isSelected() || includeNonSamples.isSelected()) {
          exportSalesOrderMonthlyTotals();
        }
        if (includeReserveAccounts.isSelected()) {
          exportTransferOrderMonthlyTotals();
        }
        sortMonthlyTotals();
        exportCompleted(exportCompleted);
      } catch (Exception ex) {
        exportThreadException(ex.getMessage(), "Customer Sales By Month");
      }
    }

    /**
     * Only sets the flag. The passes notice it after the current line, close their result sets and
     * return.
     */
    public void cancel() {
      keepRunning = false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public Vector<CustomerSalesMonthlyTotals> getMonthlyTotals() {
      return monthlyTotals;
    }

    /**
     * Sorts by the display customer name, then customer ID, then category, then product description.
     * getReportDetails needs this order so each customer's and category's records are contiguous.
     */
    private void sortMonthlyTotals() {
      // Customer IDs are compared numerically only to separate customers that share a display
      // name. Records equal on all four keys keep their insertion order, since Collections.sort is
      // stable.
      Collections.sort(monthlyTotals, new Comparator<CustomerSalesMonthlyTotals>() {
        public int compare(CustomerSalesMonthlyTotals record1, CustomerSalesMonthlyTotals record2) {
          int c = record1.getCustomerName().compareTo(record2.getCustomerName());
          if (c == 0 && record1.getCustomerID() != record2.getCustomerID()) {
            c = record1.getCustomerID() < record2.getCustomerID() ? -1 : 1;
          }
          if (c == 0) {
            c = record1.getProductCategory().compareTo(record2.getProductCategory());
          }
          if (c == 0) {
            c = record1.getProductDescription().compareTo(record2.getProductDescription());
          }
          return c;
        }
      });
    }

    /**
     * Finds the customers with qualifying sales order lines, then reads each customer's lines and
     * adds their cases into per-product monthly totals. The filters are applied twice, once in the
     * customer subquery and again in the per-customer line query, so both must be changed
     * together.
     */
    private void exportSalesOrderMonthlyTotals() throws Exception {

      // The range fields supply dates in the database query format; the other two are reused for
      // each line's dates.
      LightDateField dateFrom = new LightDateField();
      dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      dateFrom.setDate(dateFromParam.getDate());
      LightDateField dateTo = new LightDateField();
      dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      dateTo.setDate(dateToParam.getDate());
      LightDateField orderPlacedDate = new LightDateField();
      orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      LightDateField deliveryReportDate = new LightDateField();
      deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      // A quoted list of the current user and each TaskUserID granted to that user, used by the
      // security IN clause. Each ID goes through StringManager.SQLStringFormat before it is
      // quoted. The list is built even when security is off, but it is only used when security is
      // on.
      String salesReps = "'" + StringManager.SQLStringFormat(Params.userID) + "'";
      String query = " select TaskUserID" + " from   tblTaskAccessRights where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next()) {
          String userID = resultSet.getString(1);
          if (!salesReps.equals("")) {
            salesReps += ", ";
          }
          salesReps += "'" + StringManager.SQLStringFormat(userID) + "'";
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // A customer qualifies if it has at least one order line in range that passes the product
      // filters. A line's date is its delivery report date when set, otherwise its order placed
      // date, and products flagged ExcludeFromSalesReport are left out. The subquery's closing
      // bracket is added after the optional filters below.
      String whereClause = " where  ID in (" + "   select Distinct tblSalesOrder.CustomerID" + "   from   ((tblSalesOrderItem" + "   left join tblSalesOrder" + "   on     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" + "   left join tblProduct" + "   on     tblProduct.ID = tblSalesOrderItem.ProductID)" + "   left join tblProductCategory" + "   on     tblProductCategory.ID = tblProduct.ProductCategoryID" + "   where  ((tblSalesOrder.DeliveryReportDate is null" + "   and      tblSalesOrder.OrderPlacedDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t      and " + dateTo.getDBQueryDate() + ")" + "   or      (tblSalesOrder.DeliveryReportDate is not null" + "   and      tblSalesOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t          and " + dateTo.getDBQueryDate() + ")) and    " + "(tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
      // The supplier, category and product filters sit inside the subquery, so they narrow which
      // lines qualify a customer.
      if (supplierParam.getSelectedIndex() > 0) {
        whereClause += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());
      }
      if (productCategoryParam.getSelectedIndex() > 0) {
        whereClause += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
      }
      // The chosen products become a comma-separated IN list of numeric IDs, such as 12, 40, 7.
      if (!productIDs.isEmpty()) {
        String products = "";
        for (int i = 0; i < productIDs.size(); i++) {
          if (!products.equals("")) {
            products += ", ";
          }
          products += productIDs.elementAt(i);
        }
        whereClause += " and    tblProduct.ID in (" + products + ")";
      }
      // With both sample boxes ticked no Samples clause is added, so all orders count; with only
      // one ticked, orders are limited to that kind.
      if (includeSamples.isSelected() && !includeNonSamples.isSelected()) {
        whereClause += " and    tblSalesOrder.Samples = 'T'";
      }
      if (includeNonSamples.isSelected() && !includeSamples.isSelected()) {
        whereClause += " and    tblSalesOrder.Samples = 'F'";
      }
      whereClause += ")";
      // Filters on the customer row itself follow the closed subquery.
      if (customerTypeParam.getSelectedIndex() > 0) {
        if (whereClause == null) {
          whereClause = " where CustomerTypeID = " + Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
        } else {
          whereClause += " and CustomerTypeID = " + Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
        }
      }
      if (customerParam.getSelectedIndex() > 0) {
        if (whereClause == null) {
          whereClause = " where   ID = " + getCustomerID((String) customerParam.getSelectedItem());
        } else {
          whereClause += " and    ID = " + getCustomerID((String) customerParam.getSelectedItem());
        }
      }
      // A chosen sales rep limits the export to that rep's customers. Without one, and with
      // security on for a user other than SYSTEM, customers are limited to those served by the
      // user or by a user the user holds rights for, plus customers with no rep at all.
      if (salesRepParam.getSelectedIndex() > 0) {
        if (whereClause == null) {
          whereClause = " where  ID in " + "(select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String) salesRepParam.getSelectedItem())) + "')";
        } else {
          whereClause += " and    ID in " + "(select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String) salesRepParam.getSelectedItem())) + "')";
        }
      } else {
        if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
          if (whereClause == null) {
            whereClause = " where  ID in (select DISTINCT tblCustomer.ID from tblCustomer" + " left join tblCustomerSalesRep on tblCustomerSalesRep.CustomerID = tblCustomer.ID" + " where tblCustomerSalesRep.SalesRep in (" + salesReps + ") or tblCustomerSalesRep.SalesRep is null)";
          } else {
            whereClause += " and    ID in (select DISTINCT tblCustomer.ID from tblCustomer" + " left join tblCustomerSalesRep on tblCustomerSalesRep.CustomerID = tblCustomer.ID" + " where tblCustomerSalesRep.SalesRep in (" + salesReps + ") or tblCustomerSalesRep.SalesRep is null)";
          }
        }
      }
      // The count uses the same filter, so it matches the number of customers the main loop steps
      // through and sets the progress denominator.
      String countQuery = " select count(*) from   tblCustomer";
      if (whereClause != null) {
        countQuery += whereClause;
      }
      query = " select ID," + "\t      TradingName from   tblCustomer";
      if (whereClause != null) {
        query += whereClause;
      }
      query += " order by" + "\tTradingName";
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        if (resultSet.next()) {
          numberOfRecords = resultSet.getInt(1);
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      recordCount = 0;
      try {
        // The customer result set is read one row at a time. The line query below runs under the
        // separate statement name db_statement2 while this one is still open.
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next()) {
          long customerID = resultSet.getInt(1);
          String customerName = resultSet.getString(2);
          // The line query for one customer, sorted by category and then product name, with the
          // same date, exclusion and product rules as the subquery above.
          String query2 = " select tblProductCategory.ID," + "\t     tblProductCategory.Name," + "\t     tblProduct.ID," + "\t     tblProduct.ProductName," + "\t     tblProduct.BottlesPerCase," + "\t     tblSalesOrder.SalesOrderNumber," + "\t     tblSalesOrder.OrderPlacedDate," + "\t     tblSalesOrder.DeliveryReportDate," + "\t     tblSalesOrderItem.CasesOrdered," + "\t     tblSalesOrderItem.BottlesOrdered," + "        tblSalesOrderItem.TotalBottlesReLanded," + "\t     tblSalesOrderItem.NetTotalBottlesOrdered" + " from   ((tblSalesOrderItem" + " left join tblSalesOrder" + " on     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" + " left join tblProduct" + " on     tblProduct.ID = tblSalesOrderItem.ProductID)" + " left join tblProductCategory" + " on     tblProductCategory.ID = tblProduct.ProductCategoryID" + " where  tblSalesOrder.CustomerID = " + customerID + " and " + " ((tblSalesOrder.DeliveryReportDate is null and" + "    tblSalesOrder.OrderPlacedDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t  and " + dateTo.getDBQueryDate() + ")" + " or    (tblSalesOrder.DeliveryReportDate is not null and" + "    tblSalesOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t      and " + dateTo.getDBQueryDate() + ")) and    " + "(tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
          if (supplierParam.getSelectedIndex() > 0) {
            query2 += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());
          }
          if (productCategoryParam.getSelectedIndex() > 0) {
            query2 += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
          }
          if (!productIDs.isEmpty()) {
            String products = "";
            for (int i = 0; i < productIDs.size(); i++) {
              if (!products.equals("")) {
                products += ", ";
              }
              products += productIDs.elementAt(i);
            }
            query2 += " and    tblProduct.ID in (" + products + ")";
          }
          if (includeSamples.isSelected() && !includeNonSamples.isSelected()) {
            query2 += " and    tblSalesOrder.Samples = 'T'";
          }
          if (includeNonSamples.isSelected() && !includeSamples.isSelected()) {
            query2 += " and    tblSalesOrder.Samples = 'F'";
          }
          query2 += " order by" + "\ttblProductCategory.Name," + "\t\ttblProduct.ProductName";
          ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
          while (resultSet2.next()) {
            long productCategoryID = resultSet2.getLong(1);
            String productCategory = resultSet2.getString(2);
            long productID = resultSet2.getInt(3);
            String productName = resultSet2.getString(4);
            int bottlesPerCase = resultSet2.getInt(5);
            String salesOrderNumber = resultSet2.getString(6);
            orderPlacedDate.setDate(resultSet2.getDate(7));
            deliveryReportDate.setDate(resultSet2.getDate(8));
            int wholeCasesOrdered = resultSet2.getInt(9);
            int bottlesOrdered = resultSet2.getInt(10);
            int totalBottlesReLanded = resultSet2.getInt(11);
            int netTotalBottlesOrdered = resultSet2.getInt(12);
            if (productCategory != null) {
              productCategory = productCategory.trim();
            } else {
              productCategory = "";
            }
            // The month used comes from the same date the range test chose: the delivery report
            // date when present, otherwise the order placed date. An empty display text counts as
            // no delivery report date.
            int month = 0;
            int year = 0;
            if (!deliveryReportDate.getText().equals("")) {
              month = deliveryReportDate.getDate().get(Calendar.MONTH);
              year = deliveryReportDate.getDate().get(Calendar.YEAR);
            } else {
              month = orderPlacedDate.getDate().get(Calendar.MONTH);
              year = orderPlacedDate.getDate().get(Calendar.YEAR);
            }
            // Cases include part-cases from loose bottles, minus re-landed bottles. For 3 cases
            // and 6 bottles at 12 per case with 2 re-landed, that is 3 + 6/12 − 2/12, about 3.333.
            float casesOrdered = (float) wholeCasesOrdered + ((float) bottlesOrdered / bottlesPerCase);
            if (totalBottlesReLanded != 0) {
              casesOrdered -= ((float) totalBottlesReLanded / bottlesPerCase);
            }
            // Looks for the existing record for this customer and product and adds into its month;
            // otherwise a new record is created and seeded. The scan covers the whole list, so the
            // transfer pass can later add into a record made here.
            boolean updated = false;
            for (int j = 0; j < monthlyTotals.size(); j++) {
              CustomerSalesMonthlyTotals totals = monthlyTotals.elementAt(j);
              if (totals.getCustomerID() == customerID && totals.getProductID() == productID) {
                totals.addMonthlyTotal(month, year, casesOrdered);
                updated = true;
                break;
              }
            }
            if (!updated) {
              CustomerSalesMonthlyTotals totals = new CustomerSalesMonthlyTotals(customerID, customerName, productID, productName, productCategoryID, productCategory, dateFrom, dateTo);
              totals.setMonthlyTotal(month, year, casesOrdered);
              monthlyTotals.addElement(totals);
            }
            // Checked after each line so that a cancel takes effect quickly; both result sets are
            // closed before returning with the flag false.
            if (!keepRunning) {
              exportCompleted = false;
              resultSet2.close();
              resultSet.close();
              return;
            }
          }
          resultSet2.close();
          if (!keepRunning) {
            exportCompleted = false;
            resultSet.close();
            return;
          }
          // Progress moves one step per customer, matching the count query.
          recordCount++;
          setProgress();
          // A one-nanosecond sleep request gives a brief pause between customers; an interrupt
          // here surfaces as an exception from the pass.
          sleep(0, 1);
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      } catch (Exception e) {
        throw e;
      }
      // Reached only when every customer was processed without a cancel.
      exportCompleted = true;
    }

    /**
     * Adds cases transferred to reserve warehouses, treating each warehouse as a customer in the
     * report. Lines come from transfer orders with the same date, exclusion and product rules as
     * the sales order pass. The sample filter does not apply here, and no re-landed bottles are
     * subtracted.
     */
    private void exportTransferOrderMonthlyTotals() throws Exception {

      LightDateField dateFrom = new LightDateField();
      dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      dateFrom.setDate(dateFromParam.getDate());
      LightDateField dateTo = new LightDateField();
      dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      dateTo.setDate(dateToParam.getDate());
      LightDateField orderPlacedDate = new LightDateField();
      orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      LightDateField deliveryReportDate = new LightDateField();
      deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      // Built the same way as in the sales order pass.
      String salesReps = "'" + StringManager.SQLStringFormat(Params.userID) + "'";
      String query = " select TaskUserID" + " from   tblTaskAccessRights where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next()) {
          String userID = resultSet.getString(1);
          if (!salesReps.equals("")) {
            salesReps += ", ";
          }
          salesReps += "'" + StringManager.SQLStringFormat(userID) + "'";
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // A warehouse qualifies if it is flagged as a reserve account and has at least one transfer
      // line in range that passes the product filters.
      String whereClause = " where  tblWarehouse.ReserveAccount = 'T' and    tblWarehouse.ID in (" + "   select Distinct tblTransferOrder.WarehouseID" + "   from   ((tblTransferOrderItem" + "   left join tblTransferOrder" + "   on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" + "   left join tblProduct" + "   on     tblProduct.ID = tblTransferOrderItem.ProductID)" + "   left join tblProductCategory" + "   on     tblProductCategory.ID = tblProduct.ProductCategoryID" + "   where  ((tblTransferOrder.DeliveryReportDate is null" + "   and      tblTransferOrder.OrderPlacedDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t      and " + dateTo.getDBQueryDate() + ")" + "   or      (tblTransferOrder.DeliveryReportDate is not null" + "   and      tblTransferOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t          and " + dateTo.getDBQueryDate() + ")) and    " + "(tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
      if (supplierParam.getSelectedIndex() > 0) {
        whereClause += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());
      }
      if (productCategoryParam.getSelectedIndex() > 0) {
        whereClause += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
      }
      if (!productIDs.isEmpty()) {
        String products = "";
        for (int i = 0; i < productIDs.size(); i++) {
          if (!products.equals("")) {
            products += ", ";
          }
          products += productIDs.elementAt(i);
        }
        whereClause += " and    tblProduct.ID in (" + products + ")";
      }
      whereClause += ")";
      // Of the customer filters, only the sales rep and security limits apply, tested against the
      // warehouse's linked reserve customer; the customer type and customer choices do not narrow
      // this pass. Unlike the sales order pass, there is no allowance for customers without a rep.
      // A warehouse with no linked customer has a null tblCustomer.ID, so it is left out when
      // security is on.
      if (salesRepParam.getSelectedIndex() > 0) {
        if (whereClause == null) {
          whereClause = " where  tblCustomer.ID in " + "(select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String) salesRepParam.getSelectedItem())) + "')";
        } else {
          whereClause += " and    tblCustomer.ID in " + "(select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String) salesRepParam.getSelectedItem())) + "')";
        }
      } else {
        if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
          if (whereClause == null) {
            whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep" + " where SalesRep in (" + salesReps + "))";
          } else {
            whereClause += " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep" + " where SalesRep in (" + salesReps + "))";
          }
        }
      }
      // Counted over the same join and filter as the main query below, giving this pass's progress
      // denominator.
      String countQuery = " select count(*) from   tblWarehouse" + " left join tblCustomer" + " on     tblCustomer.ID = tblWarehouse.ReserveCustomerID";
      if (whereClause != null) {
        countQuery += whereClause;
      }
      // The left join keeps warehouses without a reserve customer, ordered by warehouse name.
      query = " select tblWarehouse.ID," + "\t     tblWarehouse.Name," + "        tblCustomer.ID," + "        tblCustomer.TradingName" + " from   tblWarehouse" + " left join tblCustomer" + " on     tblCustomer.ID = tblWarehouse.ReserveCustomerID";
      if (whereClause != null) {
        query += whereClause;
      }
      query += " order by" + "\ttblWarehouse.Name";
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        if (resultSet.next()) {
          numberOfRecords = resultSet.getInt(1);
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // Both counters were just replaced for this pass, so the bar restarts from zero.
      recordCount = 0;
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next()) {
          long warehouseID = resultSet.getInt(1);
          String warehouseName = resultSet.getString(2);
          long reserveCustomerID = resultSet.getLong(3);
          String reserveCustomerName = resultSet.getString(4);
          // Transfer totals are keyed on the warehouse's reserve customer when one is linked,
          // otherwise on the negated warehouse ID (so it never meets a customer's ID) and name.
          // With a linked customer, they merge into that customer's sales order record for the
          // same product.
          long custID = -warehouseID;
          String custName = warehouseName;
          if (reserveCustomerID != 0) {
            custID = reserveCustomerID;
            custName = reserveCustomerName;
          }
          // The line query for one warehouse, with the same date, exclusion and product filters as
          // the qualifying subquery.
          String query2 = " select tblProductCategory.ID," + "\t     tblProductCategory.Name," + "\t     tblProduct.ID," + "\t     tblProduct.ProductName," + "\t     tblProduct.BottlesPerCase," + "\t     tblTransferOrder.OrderPlacedDate," + "\t     tblTransferOrder.DeliveryReportDate," + "\t     tblTransferOrderItem.CasesTransferred," + "\t     tblTransferOrderItem.BottlesTransferred" + " from   ((tblTransferOrderItem" + " left join tblTransferOrder" + " on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" + " left join tblProduct" + " on     tblProduct.ID = tblTransferOrderItem.ProductID)" + " left join tblProductCategory" + " on     tblProductCategory.ID = tblProduct.ProductCategoryID" + " where  tblTransferOrder.WarehouseID = " + warehouseID + " and    ((tblTransferOrder.DeliveryReportDate is null and" + "      tblTransferOrder.OrderPlacedDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t      and " + dateTo.getDBQueryDate() + ")" + " or      (tblTransferOrder.DeliveryReportDate is not null and" + "      tblTransferOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() + "\t\t\t\t\t          and " + dateTo.getDBQueryDate() + ")) and    " + "(tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
          if (supplierParam.getSelectedIndex() > 0) {
            query2 += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());
          }
          if (productCategoryParam.getSelectedIndex() > 0) {
            query2 += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
          }
          if (!productIDs.isEmpty()) {
            String products = "";
            for (int i = 0; i < productIDs.size(); i++) {
              if (!products.equals("")) {
                products += ", ";
              }
              products += productIDs.elementAt(i);
            }
            query2 += " and    tblProduct.ID in (" + products + ")";
          }
          query2 += " order by" + "\ttblProductCategory.Name," + "\t\ttblProduct.ProductName";
          ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
          while (resultSet2.next()) {
            long productCategoryID = resultSet2.getLong(1);
            String productCategory = resultSet2.getString(2);
            long productID = resultSet2.getInt(3);
            String productName = resultSet2.getString(4);
            int bottlesPerCase = resultSet2.getInt(5);
            orderPlacedDate.setDate(resultSet2.getDate(6));
            deliveryReportDate.setDate(resultSet2.getDate(7));
            int wholeCasesTransferred = resultSet2.getInt(8);
            int bottlesTransferred = resultSet2.getInt(9);
            if (productCategory != null) {
              productCategory = productCategory.trim();
            } else {
              productCategory = "";
            }
            // Uses the same date choice as the sales order pass.
            int month = 0;
            int year = 0;
            if (!deliveryReportDate.getText().equals("")) {
              month = deliveryReportDate.getDate().get(Calendar.MONTH);
              year = deliveryReportDate.getDate().get(Calendar.YEAR);
            } else {
              month = orderPlacedDate.getDate().get(Calendar.MONTH);
              year = orderPlacedDate.getDate().get(Calendar.YEAR);
            }
            // Cases transferred include part-cases from loose bottles; for example, 2 cases and 3
            // bottles at 6 per case give 2.5.
            float casesTransferred = (float) wholeCasesTransferred + ((float) bottlesTransferred / bottlesPerCase);
            // Merges on the custID chosen above, so a linked customer's transfers add into the
            // record its sales orders made for the same product.
            boolean updated = false;
            for (int j = 0; j < monthlyTotals.size(); j++) {
              CustomerSalesMonthlyTotals totals = monthlyTotals.elementAt(j);
              if (totals.getCustomerID() == custID && totals.getProductID() == productID) {
                totals.addMonthlyTotal(month, year, casesTransferred);
                updated = true;
                break;
              }
            }
            if (!updated) {
              CustomerSalesMonthlyTotals totals = new CustomerSalesMonthlyTotals(custID, custName, productID, productName, productCategoryID, productCategory, dateFrom, dateTo);
              totals.setMonthlyTotal(month, year, casesTransferred);
              monthlyTotals.addElement(totals);
            }
            // Same cancel handling as the sales order pass: both result sets are closed and the
            // flag is false.
            if (!keepRunning) {
              exportCompleted = false;
              resultSet2.close();
              resultSet.close();
              return;
            }
          }
          resultSet2.close();
          if (!keepRunning) {
            exportCompleted = false;
            resultSet.close();
            return;
          }
          // Progress moves one step per warehouse.
          recordCount++;
          setProgress();
          sleep(0, 1);
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      } catch (Exception e) {
        throw e;
      }
      // This pass's outcome replaces the sales pass's outcome, and it is the value that run passes
      // on.
      exportCompleted = true;
    }
  }

}
