/*
 * Builds a year-on-year spreadsheet of monthly sales, in cases, for each customer and product over
 * two consecutive years chosen in a modeless dialog. The constructor fills the pick lists from the
 * database and shows the dialog. Start checks the years and launches ExportThread, which reads
 * sales order items and, if chosen, reserve-account transfer items, folds them into one
 * CustomerSalesMonthlyTotals record per customer and product, then sorts the records. When the
 * thread reaches its end without cancelling, exportCompleted closes the dialog on the event thread
 * and exportToExcel passes tagged report lines from getReportDetails to the spreadsheet writer.
 * The thread and the dialog share the filter widgets, the product ID list and the progress
 * counters.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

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
 * Holds the dialog widgets, the parallel ID and name lists behind each pick list, and the running
 * export thread. One instance serves one dialog, from loading the lists to writing the file.
 */
public class ExportCustomerSalesByMonthYearOnYear {

/**
 * Three-letter month titles in Calendar.MONTH order, so index 0 is January. getReportDetails
 * copies them into the Titles line and sizes every monthly array by their count of twelve, so a
 * month number from a Calendar can index those arrays directly.
 */
private static final String monthNames[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

   private JFrame parent;

   private EscapeDialog dialog;

   /**
    * Both year lists get the same vector in the constructor: a blank first entry, then years
    * newest first. startExport treats index 0 as no choice and parses any later entry as a year.
    */
   private AutoCompleteComboBox year1Param = new AutoCompleteComboBox(new Vector<String>());

   private AutoCompleteComboBox year2Param = new AutoCompleteComboBox(new Vector<String>());

   /**
    * The entries come straight from Params.customerTypes, and the export uses the selected index
    * to read Params.customerTypeIDs. The two arrays must therefore stay aligned position by
    * position, and index 0 means no customer type filter.
    */
   private AutoCompleteComboBox customerTypeParam = new AutoCompleteComboBox(Arrays.asList(Params.customerTypes));

   private AutoCompleteComboBox customerParam = new AutoCompleteComboBox(new Vector<String>());

   private AutoCompleteComboBox salesRepParam = new AutoCompleteComboBox(new Vector<String>());

   private AutoCompleteComboBox supplierParam = new AutoCompleteComboBox(new Vector<String>());

   private AutoCompleteComboBox productCategoryParam = new AutoCompleteComboBox(new Vector<String>());

   /**
    * Display names of the chosen products. Entry k always belongs to entry k of productIDs, and
    * showProduct and deleteProduct change both together to keep them in step.
    */
   private DefaultListModel productsParamModel = new DefaultListModel();

   private JList productsParam = new JList(productsParamModel);

   private JButton addProduct = new JButton(Images.addIcon);

   private JButton deleteProduct = new JButton(Images.deleteIcon);

   /**
    * Product IDs parallel to productsParamModel. When the vector is not empty it limits both
    * export queries to these products. A size of exactly one switches getReportDetails to its
    * single-product layout.
    */
   private Vector<Long> productIDs = new Vector<Long>();

   /**
    * The two sample boxes together set the sales order filter. Both ticked adds no filter, and one
    * ticked limits orders to that kind. With neither ticked, run skips the sales phase altogether.
    */
   private JCheckBox includeSamples = new JCheckBox(" Samples", false);

   private JCheckBox includeNonSamples = new JCheckBox(" Non Samples", true);

   /**
    * When ticked, run also reads transfer orders for warehouses flagged as reserve accounts, after
    * the sales phase.
    */
   private JCheckBox includeReserveAccounts = new JCheckBox(" Reserve Accounts", false);

   private JButton start = new JButton("Start");

   private JButton cancel = new JButton("Cancel");

   private JProgressBar progressBar;

   private JLabel progressLabel;

   /**
    * Both counters are written by the export thread and read by setProgress. numberOfRecords holds
    * the current phase's count query result, and recordCount holds the customers or warehouses
    * finished so far. Each phase resets recordCount, so the bar starts again from zero when the
    * reserve phase begins.
    */
   private int numberOfRecords = 0;

   private int recordCount = 0;

   /**
    * Null until Start is first pressed. startExport replaces it only when the previous thread is
    * no longer alive. Closing the window and pressing Cancel both call its cancel method.
    */
   private ExportThread exportThread = null;

   /**
    * Each ID vector is parallel to the name vector below it: entry k of one belongs to entry k of
    * the other. Each pair starts with a blank name whose ID is zero or empty, mirroring the blank
    * first entry of its pick list, so any selected index above 0 is a real choice.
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
    * The open product chooser, if any. addProduct closes it before opening another.
    */
   private ChooseProduct chooseProduct;

   /**
    * Fills the pick lists, then builds and shows the dialog. A database failure while loading is
    * reported in a message box. The dialog still opens, with whatever lists were filled before the
    * failure.
    */
   public ExportCustomerSalesByMonthYearOnYear(JFrame parent) {
      this.parent = parent;
      //
      // Get the years
      //
      try {
         // The blank first entry lets a year list show no choice. startExport rejects that entry.
         Vector<String> years = new Vector<String>();
         years.addElement("");
         int firstYear = 2019;
         int year = Params.getCurrentDate().get(Calendar.YEAR);
         int numYears = year - firstYear;
         // numYears is the gap from the fixed first year to the current year, and the loop runs
         // numYears + 1 times, newest first. When the current year is five after the first year,
         // six years follow the blank entry.
         for (int i=0; i<=numYears; i++) years.addElement(""+(year - i));
         year1Param.setDataList(years);
         year2Param.setDataList(years);
      } catch (Exception e) { }
      //
      // Get the customers, users, suppliers and product categories
      //
      try {
         // Each loader clears its vectors before refilling them. They run in this order, so if one
         // throws, the later ones are skipped and their lists stay empty.
         getCustomers();
         getUsers();
         getSuppliers();
         getProductCategories();
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      //
      // Create the dialog
      //
      createDialog();
   }

   /**
    * Builds the dialog. It holds the parameter rows, the product list with its add and delete
    * buttons, the include checkboxes, and the progress bar and label, with Start and Cancel to the
    * right. Finally it centres the dialog and shows it. The dialog is created non-modal, so the
    * call returns while the dialog stays open.
    */
   private void createDialog() {

      dialog = new EscapeDialog (parent, "Customer Sales By Month Year On Year", false);
      // Whichever way the window closes, a running export is asked to stop. cancel only clears
      // keepRunning, so calling it again on a finished thread has no further effect.
      dialog.addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent e) { }
         public void windowClosing(WindowEvent e) {
            if (exportThread != null) exportThread.cancel();
         }
         public void windowClosed(WindowEvent e) {
            if (exportThread != null) exportThread.cancel();
         }
      });

      // The editable pick lists are set to strict mode. The exporters map the chosen text back to
      // an ID by looking it up in the matching name vector, so free text that matches no entry
      // would have no ID.
      year1Param.setEditable(true);
      year1Param.setBackground(Color.white);
      year1Param.setStrict(true);
      year1Param.setPreferredSize(new Dimension(100, 20));

      year2Param.setEditable(true);
      year2Param.setBackground(Color.white);
      year2Param.setStrict(true);
      year2Param.setPreferredSize(new Dimension(100, 20));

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

      // The list scrolls inside a fixed 600 by 100 area, however many products are added.
      JScrollPane productsPane = new JScrollPane(productsParam);
      productsPane.setPreferredSize(new Dimension(600, 100));

      addProduct.setPreferredSize(new Dimension(22,22));
      addProduct.setToolTipText("Add a product");
      addProduct.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            addProduct();
         }
      });

      deleteProduct.setPreferredSize(new Dimension(22,22));
      deleteProduct.setToolTipText("Delete a product");
      deleteProduct.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            deleteProduct();
         }
      });

      progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
      progressBar.setPreferredSize(new Dimension(800, 25));
      progressBar.setStringPainted(true);

      progressLabel = new JLabel(" ");
      progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
      progressLabel.setForeground(Color.black);

      start.setMnemonic('S');
      start.setPreferredSize(new Dimension(80, 25));
      // startExport reports a validation failure by throwing, and the exception message becomes
      // the error box text, such as the rule that the years must be consecutive.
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
      cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Stops the thread before disposing the dialog. Disposing then fires windowClosed,
            // which calls cancel a second time.
            if (exportThread != null) exportThread.cancel();
            dialog.dispose();
         }
      });

      //
      // Panel for the years
      //
      JPanel yearsPanel = new JPanel();
      yearsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      yearsPanel.add(year1Param);
      yearsPanel.add(new JLabel("    "));
      yearsPanel.add(year2Param);
      //
      // Panel for customer type
      //
      JPanel customerTypePanel = new JPanel();
      customerTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      customerTypePanel.add(customerTypeParam);
      //
      // Panel for customer
      //
      JPanel customerPanel = new JPanel();
      customerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      customerPanel.add(customerParam);
      //
      // Panel for sales rep
      //
      JPanel salesRepPanel = new JPanel();
      salesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      salesRepPanel.add(salesRepParam);
      //
      // Panel for supplier
      //
      JPanel supplierPanel = new JPanel();
      supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      supplierPanel.add(supplierParam);
      //
      // Panel for product category
      //
      JPanel productCategoryPanel = new JPanel();
      productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      productCategoryPanel.add(productCategoryParam);

      //
      // Buttons panel for the product list panel
      //
      JPanel productControlButtonsPanel = new JPanel();
      productControlButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      productControlButtonsPanel.add(addProduct);
      productControlButtonsPanel.add(deleteProduct);

      //
      // Control panel for product list panel
      //
      JPanel productControlPanel = new JPanel();
      productControlPanel.setLayout(new BorderLayout(0, 0));
      productControlPanel.add(productControlButtonsPanel, BorderLayout.NORTH);

      //
      // Product list panel
      //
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
      //
      // Panel for all the parameter labels 1
      //
      JPanel labelsPanel1 = new JPanel();
      // The six label rows here line up with the six field rows in fieldsPanel1. Adding a
      // parameter means adding a row to both grids and raising both row counts.
      labelsPanel1.setLayout(new GridLayout(6, 0, 0, 7));
      labelsPanel1.add(new JLabel("Years: "));
      labelsPanel1.add(new JLabel("Customer type: "));
      labelsPanel1.add(new JLabel("Customer: "));
      labelsPanel1.add(new JLabel("Sales rep: "));
      labelsPanel1.add(new JLabel("Supplier: "));
      labelsPanel1.add(new JLabel("Product category: "));
      //
      // Panel for all the parameter fields 1
      //
      JPanel fieldsPanel1 = new JPanel();
      fieldsPanel1.setLayout(new GridLayout(6, 0, 0, 3));
      fieldsPanel1.add(yearsPanel);
      fieldsPanel1.add(customerTypePanel);
      fieldsPanel1.add(customerPanel);
      fieldsPanel1.add(salesRepPanel);
      fieldsPanel1.add(supplierPanel);
      fieldsPanel1.add(productCategoryPanel);
      //
      // Panel for all the parameter labels 2
      //
      JPanel labelsPanel2 = new JPanel();
      labelsPanel2.setLayout(new GridLayout(1, 0, 0, 7));
      labelsPanel2.add(new JLabel("Include: "));
      // The 49-pixel right padding widens the Include label column, so its checkboxes sit further
      // to the right.
      labelsPanel2.setBorder(new EmptyBorder(0, 0, 0, 49));
      //
      // Panel for all the parameter fields 2
      //
      JPanel fieldsPanel2 = new JPanel();
      fieldsPanel2.setLayout(new GridLayout(1, 0, 0, 3));
      fieldsPanel2.add(includePanel);
//
// Overall parameter panel 1
//      
      JPanel paramsPanel1 = new JPanel();
      paramsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      paramsPanel1.add(labelsPanel1);
      paramsPanel1.add(fieldsPanel1);
//
// Overall parameter panel 2
//      
      JPanel paramsPanel2 = new JPanel();
      paramsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      paramsPanel2.add(labelsPanel2);
      paramsPanel2.add(fieldsPanel2);
//
// Products panel
//      
      JPanel productsPanel = new JPanel();
      productsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      productsPanel.add(new JLabel("Product(s):            "));
      productsPanel.add(productPanel);

      JPanel progressPanel = new JPanel();
      progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
      progressPanel.add(progressBar);

      JPanel progressLabelPanel = new JPanel();
      progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      progressLabelPanel.add(progressLabel);
      //
      // Panel containing everything but the buttons
      //
      Box detailBox = Box.createVerticalBox();
      Box paramsBox1 = Box.createHorizontalBox();
      Box productsBox = Box.createHorizontalBox();
      Box paramsBox2 = Box.createHorizontalBox();
      Box progressBox = Box.createHorizontalBox();
      Box progressLabelBox = Box.createHorizontalBox();
      //
      paramsBox1.add(paramsPanel1);
      productsBox.add(productsPanel);
      paramsBox2.add(paramsPanel2);
      progressBox.add(progressPanel);
      progressLabelBox.add(progressLabelPanel);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(paramsBox1);
      detailBox.add(Box.createVerticalStrut(5));
      detailBox.add(productsBox);
      detailBox.add(Box.createVerticalStrut(5));
      detailBox.add(paramsBox2);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(progressBox);
      detailBox.add(Box.createVerticalStrut(5));
      detailBox.add(progressLabelBox);
      //
      // Button panel
      //
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new GridLayout(2,0,0,10));
      buttonPanel.add(start);
      buttonPanel.add(cancel);
      //
      // Panel that contains the details of the dialog window
      //
      JPanel dialogPanel = new JPanel();
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      dialogPanel.setLayout(layout);

      constraints.anchor = GridBagConstraints.NORTH;
      layout.setConstraints(detailBox, constraints);
      dialogPanel.add(detailBox);

      // The large top inset moves the Start and Cancel buttons down beside the lower part of the
      // detail box instead of its top.
      constraints.insets = new Insets(260, 10, 0, 0);
      layout.setConstraints(buttonPanel, constraints);
      dialogPanel.add(buttonPanel);

      dialogPanel.setBorder(new EmptyBorder(0, 5, 0, 10));

      dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      dialog.getContentPane().add(dialogPanel);

      // pack sizes the dialog to its content first. The clamped size below is used only to work
      // out the centring position and is never applied to the dialog.
      dialog.pack();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      // A dialog taller than the screen is centred as if it were half the screen high. On a
      // 1080-pixel screen this gives (1080 − 540) / 2 = 270 for the top edge.
      if (dialogSize.height > screenSize.height) dialogSize.height = screenSize.height / 2;
      if (dialogSize.width > screenSize.width) dialogSize.width = screenSize.width;
      dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
      dialog.setVisible(true);
   }

   /**
    * Maps a displayed customer name back to its ID by its position in the parallel vectors. The
    * blank entry maps to 0. The lookup depends on the displayed names being distinct, which
    * getCustomers arranges through Params.getCustomerName.
    */
   private int getCustomerID(String customerName) {
      Integer customerID = null;
      int i = customerNames.indexOf(customerName);
      if (i >= 0) customerID = customerIDs.elementAt(i);
      return customerID;
   }

   /**
    * Reloads customerIDs and customerNames from every customer joined to its address, sorted by
    * trading name, and gives the names to the customer pick list. Rows with no trading name are
    * skipped entirely. This keeps the two vectors the same length, because an ID is added only
    * alongside its name.
    */
   private void getCustomers() throws Exception {
      //
      // Get the customers
      //
      customerIDs.removeAllElements();
      customerNames.removeAllElements();
      // ID 0 pairs with the blank first entry, so getCustomerID returns 0 when nothing is chosen.
      customerIDs.addElement(new Integer(0));
      customerNames.addElement("");
      String query =
         " select tblCustomer.ID,\t"+
         " tblCustomer.TradingName,"+
         "        tblAddress.Line1,"+
         "        tblAddress.Line2,"+
         "        tblAddress.Line3,"+
         "        tblAddress.Town,"+
         "        tblAddress.County,"+
         "        tblAddress.Postcode,"+
         "        tblAddress.Country"+
         " from   tblCustomer"+
         " left join tblAddress on"+
         "     tblAddress.ID = tblCustomer.AddressID"+
         " order by tblCustomer.TradingName";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            int customerID = resultSet.getInt(1);
            String customerName = resultSet.getString(2);
            String addressLine1 = resultSet.getString(3);
            resultSet.getString(4);
            resultSet.getString(5);
            String addressTown = resultSet.getString(6);
            resultSet.getString(7);
            String addressPostcode = resultSet.getString(8);
            resultSet.getString(9);
            //
            // Create unique name for customer if exact match with other customer names
            //
            if (customerName != null) {
               // The trimmed trading name goes through Params.getCustomerName together with the
               // first address line, town and postcode. The displayed text can therefore differ
               // from the trading name stored in the database, and later lookups must use the
               // displayed text.
               customerName = Params.getCustomerName(customerName.trim(), addressLine1, addressTown, addressPostcode);
               customerIDs.addElement(new Integer(customerID));
               customerNames.addElement(customerName);
            }
         }
         resultSet.close();
      } catch (SQLException ex) {
         // SQL errors are rethrown as a plain Exception whose message holds the driver message,
         // the SQL state and the vendor error code. The constructor shows that text. Every query
         // in this class wraps its errors the same way.
         throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
      customerParam.setDataList(customerNames);
      customerParam.setPreferredSize(new Dimension(700, 20));
   }

   /**
    * Loads the users for the sales rep pick list, sorted by name, after a blank entry with an
    * empty ID. IDs and names are trimmed, and a blank name falls back to the user ID, so a user
    * with no name still shows up.
    */
   private void getUsers() throws Exception {
      userIDs.removeAllElements();
      userNames.removeAllElements();
      userIDs.addElement("");
      userNames.addElement("");
      String query =
         " select UserID,"+
         "\t UserName"+
         " from\t tblUser";
      // With security on and a current user other than SYSTEM, only the current user and the users
      // listed for them in tblTaskAccessRights are loaded. The user ID passes through
      // StringManager.SQLStringFormat before it is quoted into the query.
      if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
         query +=
            " where  (UserID = '"+StringManager.SQLStringFormat(Params.userID)+"'"+
            " or UserID in (select TaskUserID from tblTaskAccessRights where UserID = '"+StringManager.SQLStringFormat(Params.userID)+"'))";
      }
      query += " order by UserName";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            String userID = resultSet.getString(1);
            String userName = resultSet.getString(2);
            if (userID != null) userID = userID.trim();
            if (userName != null) userName = userName.trim();
            if ((userName == null || userName.equals("")) && userID != null) {
               userName = userID;
            }
            // Two users sharing a name: the second is listed with its ID, so it can be chosen.
            if (userNames.contains(userName)) {
               userName += " (" + userID + ")";
            }
            // Both vectors get their entry together, so positions stay matched for getUserID. A
            // name with the ID suffix added is the stored name, so it looks up its own entry.
            userIDs.addElement(userID);
            userNames.addElement(userName);
         }
         resultSet.close();
      } catch (SQLException ex) {
         throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
      salesRepParam.setDataList(userNames);
      salesRepParam.setPreferredSize(new Dimension(170, 20));
   }

   /**
    * Reverse lookup for the sales rep list. A null name is treated as blank. Both the blank first
    * entry and an unknown name give an empty ID, and the export only calls this when a rep is
    * chosen.
    */
   private String getUserID(String userName) {
      String userID = "";
      if (userName == null) userName = "";
      int i = userNames.indexOf(userName);
      if (i >= 0) userID = userIDs.elementAt(i);
      return userID;
   }

   /**
    * Loads the suppliers that match the query's type and Inactive = 'F' conditions, sorted by
    * name. IDs and trimmed names go in at matching positions after a blank entry with ID 0.
    */
   private void getSuppliers() throws Exception {
      supplierIDs.removeAllElements();
      supplierNames.removeAllElements();
      supplierIDs.addElement(new Integer(0));
      supplierNames.addElement("");
      String query =
         " select ID,"+
         "\t Name"+
         " from\t tblSupplier"+
         " where  SupplierType = 1" +
         " and    Inactive = 'F'"+
         " order by Name";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            int supplierID = resultSet.getInt(1);
            String supplierName = resultSet.getString(2);
            if (supplierName != null) supplierName = supplierName.trim();
            supplierIDs.addElement(new Integer(supplierID));
            supplierNames.addElement(supplierName);
         }
         resultSet.close();
      } catch (SQLException ex) {
         throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
      supplierParam.setDataList(supplierNames);
      supplierParam.setPreferredSize(new Dimension(300, 20));
   }

   /**
    * Scans for the first supplier whose name equals the given one and returns its ID. With no
    * match it returns 0, the same ID as the blank entry. If two suppliers share a name, the
    * earlier one in name order wins.
    */
   private int getSupplierID(String supplierName) {
      int supplierID = 0;
      for (int i=0; i<supplierNames.size(); i++) {
         if (supplierName.equals(supplierNames.elementAt(i))) {
            supplierID = supplierIDs.elementAt(i);
            break;
         }
      }
      return supplierID;
   }
   
   /**
    * Position lookup in the same way as getCustomerID. The blank entry gives 0.
    */
   private int getProductCategoryID(String productCategoryName) {
      Integer productCategoryID = null;
      int i = productCategoryNames.indexOf(productCategoryName);
      if (i >= 0) productCategoryID = productCategoryIDs.elementAt(i);
      return productCategoryID;
   }

   /**
    * Loads every product category sorted by name after a blank entry with ID 0, keeping IDs and
    * trimmed names at matching positions.
    */
   private void getProductCategories() throws Exception {
      productCategoryIDs.removeAllElements();
      productCategoryNames.removeAllElements();
      productCategoryIDs.addElement(new Integer(0));
      productCategoryNames.addElement("");
      String query =
         " select ID,"+
         "\t Name"+
         " from\t tblProductCategory"+
         " order by Name";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            int productCategoryID = resultSet.getInt(1);
            String productCategoryName = resultSet.getString(2);
            if (productCategoryName != null) productCategoryName = productCategoryName.trim();
            productCategoryIDs.addElement(new Integer(productCategoryID));
            productCategoryNames.addElement(productCategoryName);
         }
         resultSet.close();
      } catch (SQLException ex) {
         throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
      productCategoryParam.setDataList(productCategoryNames);
      productCategoryParam.setPreferredSize(new Dimension(200, 20));
   }

   /**
    * Opens a product chooser in customer sales mode and passes it this object. Any chooser opened
    * earlier from here is closed first, so at most one is open at a time.
    */
   private void addProduct() {
      if (chooseProduct != null) chooseProduct.close();
      chooseProduct = new ChooseProduct(this, Params.frame, ChooseProduct.mode_CUSTOMER_SALES,
         0L, 0, 0L, 0);
   }

   /**
    * Removes every selected product from both the visible list and productIDs. With nothing
    * selected, both loops do nothing.
    */
   private void deleteProduct() {
      //
      // Collect the IDs of the selected products
      //
      Vector<Long> deleteProductIDs = new Vector<Long>();
      // The IDs are collected first, and each is then removed at its current position. Removing by
      // the original indices would go wrong after the first removal: with indices 1 and 3
      // selected, removing entry 1 moves the old entry 3 to position 2.
      for (int i=0; i<productsParam.getSelectedIndices().length; i++) {
         int idx = productsParam.getSelectedIndices()[i];
         deleteProductIDs.addElement(productIDs.elementAt(idx));
      }
      for (int i=0; i<deleteProductIDs.size(); i++) {
         Long productID = deleteProductIDs.elementAt(i);
         int idx = productIDs.indexOf(productID);
         if (idx >= 0) {
            productsParamModel.removeElementAt(idx);
            productIDs.removeElementAt(idx);
         }
      }
   }

   /**
    * Adds the given products to the list. For each ID it reads the trimmed code and name from
    * tblProduct, then appends the name and the ID together. A name the list already shows is
    * skipped rather than added twice. An SQL error stops the loop and leaves the products added so
    * far in place.
    */
   public void showProduct(Vector<Long> productIDs) throws Exception {
      //
      // Get the product details
      //
      for (int i=0; i<productIDs.size(); i++) {
         long productID = productIDs.elementAt(i);
         String productCode = null;
         String productName = null;
         String query =
            " select ProductCode,"+
            "        ProductName"+
            " from   tblProduct"+
            " where  ID = "+productID;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
               productCode = resultSet.getString(1);
               productName = resultSet.getString(2);
               if (productCode != null) productCode = productCode.trim();
               if (productName != null) productName = productName.trim();
            }
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         }
         //
         // Add the product to the list
         //
         if (productsParamModel.indexOf(productName) < 0) {
            // The check is by displayed name, so two different products with the same name cannot
            // both be listed. Name and ID are appended together to keep productsParamModel and
            // productIDs aligned.
            productsParamModel.addElement(productName);
            this.productIDs.addElement(new Long(productID));
         }
      }
   }

   /**
    * Called from the export thread after each customer or warehouse. The figures are worked out on
    * that thread, and final copies are posted to the event thread to update the widgets. For 3 of
    * 8 done, 3 / 8 = 0.375, times 100 gives 37.5, which rounds to 38 and shows as 38%.
    */
   private void setProgress() {
      // Update the progress bar
      Double progressPct = new Double(Math.round(((double)recordCount / numberOfRecords) * 100));
      final int progress = progressPct.intValue();
      // The default locale's number format groups digits, so in an English locale 1234 records
      // show as 1,234 in the label.
      NumberFormat numberFormat = NumberFormat.getInstance();
      final String labelText = "    "+numberFormat.format(recordCount)+" records exported" +
         " [out of "+numberFormat.format(numberOfRecords)+"]";
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            progressBar.setValue(progress);
            progressBar.setString(progress+"%");
            progressLabel.setText(labelText);
         }
      });
   }

   /**
    * Reports a failure from the export thread. The message box and the dispose both run later on
    * the event thread, in that order. Because showMessageDialog is modal, the dialog closes only
    * after the user dismisses the error.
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
    * Checks the year choices, then starts the export thread.
    */
   private void startExport() throws Exception {
      if (year1Param.getSelectedIndex() < 1) {
         year1Param.requestFocus();
         throw new Exception("Select the years to include");
      }
      if (year2Param.getSelectedIndex() < 1) {
         year2Param.requestFocus();
         throw new Exception("Select the years to include");
      }
      // Both indices are at least 1 here, and those entries are year strings built in the
      // constructor, so parsing them succeeds.
      int year1 = Integer.parseInt((String)year1Param.getSelectedItem());
      int year2 = Integer.parseInt((String)year2Param.getSelectedItem());
      if (year1 > year2) {
         year1Param.requestFocus();
         throw new Exception("The first year needs to be before the second year");
      }
      // The years must be exactly one apart: a first year Y with a second year Y + 1 passes, and Y
      // with Y + 2 fails here. Y + 1 with Y has already failed the ordering check above.
      if ((year2 - year1) != 1) {
         year1Param.requestFocus();
         throw new Exception("The years need to be consecutive");
      }
      // While a previous thread is still alive, the call returns without a message, so repeated
      // clicks do not start a second export.
      if (exportThread != null && exportThread.isAlive()) return;
      exportThread = new ExportThread();
      exportThread.start();
   }

   /**
    * Queued onto the event thread at the end of run(). The dialog is closed in every case, but the
    * spreadsheet is built only when the export ran to its end.
    */
   private void exportCompleted(boolean exportCompleted) {
      // Disposing fires windowClosed, whose cancel call only clears a flag on the finished thread.
      // The spreadsheet is then built and opened on the event thread, so the interface waits until
      // it is done.
      dialog.dispose();
      if (exportCompleted) exportToExcel();
   }

   private Vector getReportDetails() {
      // Turns the sorted records of the finished thread into report lines for the spreadsheet
      // writer. Each line is a Vector whose first element is a tag naming its kind, followed by
      // that kind's fields: titles, headings with a row count, per-year monthly figures with
      // year-to-date and full-year totals, lines carrying both years, spacers, and totals. With
      // one product chosen, the lines form one block per customer followed by grand product
      // totals. Otherwise they are grouped by customer and then product category, with customer
      // totals after each customer.
      Vector<Vector> reportDetails = new Vector<Vector>();
      Vector<Object> detailLine = new Vector<Object>();
      Vector<CustomerSalesMonthlyTotals> monthlyTotals = exportThread.getMonthlyTotals();
      Vector<String> titles = new Vector<String>();
      for (int i=0; i<monthNames.length; i++) {
         titles.addElement(monthNames[i]);
      }
      // Twelve, one per month, which sizes every month-indexed array below.
      int numMonths = titles.size();
      float customerTotalsYear1[] = new float[numMonths];
      float customerYTDTotalYear1 = 0;
      float customerTotalYear1 = 0;
      float customerTotalsYear2[] = new float[numMonths];
      float customerYTDTotalYear2 = 0;
      float customerTotalYear2 = 0;
      float productTotalsYear1[] = new float[numMonths];
      float productYTDTotalYear1 = 0;
      float productTotalYear1 = 0;
      float productTotalsYear2[] = new float[numMonths];
      float productYTDTotalYear2 = 0;
      float productTotalYear2 = 0;
            
      CustomerSalesMonthlyTotals record = null;
      //
      
      detailLine = new Vector<Object>();
      detailLine.addElement("Titles");
      detailLine.addElement(titles);
      reportDetails.addElement(detailLine);
      //
      Calendar cal = Calendar.getInstance();
      // Year-to-date means months up to and including the current calendar month, counted from 0
      // as Calendar.MONTH does. In March, MONTH is 2, so January to March count toward the
      // year-to-date total of both years, and the two totals cover the same months.
      int currMonth = cal.get(Calendar.MONTH);
      int currYear = cal.get(Calendar.YEAR);
      //
      long customerID = 0;
      long productCategoryID = 0;
      for (int i=0; i<monthlyTotals.size(); i++) {
         record = monthlyTotals.elementAt(i);
         //
         if (productIDs.size() == 1) {
            customerTotalsYear1 = new float[numMonths];
            customerYTDTotalYear1 = 0;
            customerTotalYear1 = 0;
            customerTotalsYear2 = new float[numMonths];
            customerYTDTotalYear2 = 0;
            customerTotalYear2 = 0;
            //
            for (int j=0; j<record.getMonthlyTotals().size(); j++) {
               int month = record.getMonthlyTotals().elementAt(j).getMonth();
               int year = record.getMonthlyTotals().elementAt(j).getYear();
               // Each year 1 or year 2 entry adds to the slot of its month. Entries for any other
               // year are ignored. The years are read again from the pick lists, which still hold
               // their choices after the dialog is disposed.
               if (year == Integer.parseInt((String)year1Param.getSelectedItem())) {
                  customerTotalsYear1[month] += record.getMonthlyTotals().elementAt(j).getTotal();
                  customerTotalYear1 += record.getMonthlyTotals().elementAt(j).getTotal();
                  // Only months up to the current month add to the year-to-date total. The
                  // full-year total takes every month.
                  if (month <= currMonth) {
                     customerYTDTotalYear1 += record.getMonthlyTotals().elementAt(j).getTotal();
                  }
               }
               else if (year == Integer.parseInt((String)year2Param.getSelectedItem())) {
                  customerTotalsYear2[month] += record.getMonthlyTotals().elementAt(j).getTotal();
                  customerTotalYear2 += record.getMonthlyTotals().elementAt(j).getTotal();
                  if (month <= currMonth) {
                     customerYTDTotalYear2 += record.getMonthlyTotals().elementAt(j).getTotal();
                  }
               }
            }
            // The grand product totals sum every customer's arrays and totals, month by month.
            for (int m=0; m<numMonths; m++) {
               productTotalsYear1[m] += customerTotalsYear1[m];
               productTotalsYear2[m] += customerTotalsYear2[m];
            }
            productYTDTotalYear1 += customerYTDTotalYear1;
            productTotalYear1 += customerTotalYear1;
            productYTDTotalYear2 += customerYTDTotalYear2;
            productTotalYear2 += customerTotalYear2;
            //
            // There is just one product being reported - don't need the monthly product detail lines:
            //
            // Insert the product code and description
            //
            if (i == 0) {
               detailLine = new Vector<Object>();
               detailLine.addElement("ProductHeading");
               detailLine.addElement(record.getProductDescription());
               detailLine.addElement(new Integer(titles.size()));
               reportDetails.addElement(detailLine);
            }
            //
            // The totals line for year 2 for the customer
            //
            detailLine = new Vector<Object>();
            // Each customer gets three lines: its year 2 figures, its year 1 figures, and a
            // CustomerVariance line carrying both years' arrays and totals.
            detailLine.addElement("Customer");
            detailLine.addElement(record.getCustomerName());
            detailLine.addElement((String)year2Param.getSelectedItem());
            // The line holds the array itself, not a copy. A fresh array is made for every record,
            // so later sums do not change lines already written.
            detailLine.addElement(customerTotalsYear2);
            detailLine.addElement(new Float(customerYTDTotalYear2));
            detailLine.addElement(new Float(customerTotalYear2));
            reportDetails.addElement(detailLine);
            //
            // The totals line for year 1 for the customer
            //
            detailLine = new Vector<Object>();
            detailLine.addElement("Customer");
            detailLine.addElement(record.getCustomerName());
            detailLine.addElement((String)year1Param.getSelectedItem());
            detailLine.addElement(customerTotalsYear1);
            detailLine.addElement(new Float(customerYTDTotalYear1));
            detailLine.addElement(new Float(customerTotalYear1));
            reportDetails.addElement(detailLine);
            //
            // The year on year variance line
            //
            detailLine = new Vector<Object>();
            detailLine.addElement("CustomerVariance");
            detailLine.addElement(record.getCustomerName());
            detailLine.addElement((String)year2Param.getSelectedItem());
            detailLine.addElement(customerTotalsYear2);
            detailLine.addElement(new Float(customerYTDTotalYear2));
            detailLine.addElement(new Float(customerTotalYear2));
            detailLine.addElement(customerTotalsYear1);
            detailLine.addElement(new Float(customerYTDTotalYear1));
            detailLine.addElement(new Float(customerTotalYear1));
            reportDetails.addElement(detailLine);
         }
         else {
            // Multi-product layout. A change of customer ID closes the previous customer's block
            // with a spacer, the year 1 totals, a spacer, the year 2 totals and a spacer, then
            // resets the accumulators. This works only because the thread's sort keeps each
            // customer's records next to each other.
            if (record.getCustomerID() != customerID) {
               if (customerID != 0) {
                  // Customer totals spacer line:
                  detailLine = new Vector<Object>();
                  detailLine.addElement("CustomerTotalSpacer");
                  reportDetails.addElement(detailLine);
                  //
                  // Insert the totals for the previous customer
                  //
                  detailLine = new Vector<Object>();
                  detailLine.addElement("CustomerTotals");
                  detailLine.addElement(customerTotalsYear1);
                  detailLine.addElement(new Float(customerYTDTotalYear1));
                  detailLine.addElement(new Float(customerTotalYear1));
                  reportDetails.addElement(detailLine);
                  // Customer totals spacer line:
                  detailLine = new Vector<Object>();
                  detailLine.addElement("CustomerTotalSpacer");
                  reportDetails.addElement(detailLine);
                  //
                  detailLine = new Vector<Object>();
                  detailLine.addElement("CustomerTotals");
                  detailLine.addElement(customerTotalsYear2);
                  detailLine.addElement(new Float(customerYTDTotalYear2));
                  detailLine.addElement(new Float(customerTotalYear2));
                  reportDetails.addElement(detailLine);
                  // Customer totals spacer line:
                  detailLine = new Vector<Object>();
                  detailLine.addElement("CustomerTotalSpacer");
                  reportDetails.addElement(detailLine);
                  //
                  customerTotalsYear1 = new float[numMonths];
                  // Fresh arrays again, so the totals lines just written keep their values.
                  customerYTDTotalYear1 = 0;
                  customerTotalYear1 = 0;
                  customerTotalsYear2 = new float[numMonths];
                  customerYTDTotalYear2 = 0;
                  customerTotalYear2 = 0;
               }
               //
               customerID = record.getCustomerID();
               // Resetting the category forces a category heading for the new customer's first
               // record, even when its category matches the previous customer's last.
               productCategoryID = 0;
               //
               // Get the number of products for the customer
               //
               int numProducts = 0;
               // Counts the records from here on that share this customer, stopping at the first
               // record for another customer, and the CustomerHeading line carries that count. For
               // records for customers A, A, A, B, starting at the first A, the count is 3.
               for (int j=i; j<monthlyTotals.size(); j++) {
                  CustomerSalesMonthlyTotals rec = monthlyTotals.elementAt(j);
                  if (rec.getCustomerID() != customerID) break;
                  numProducts++;
               }
               //
               // Insert the customer name
               //
               detailLine = new Vector<Object>();
               detailLine.addElement("CustomerHeading");
               detailLine.addElement(record.getCustomerName());
               detailLine.addElement(new Integer(numProducts));
               reportDetails.addElement(detailLine);
            }
            //
            if (record.getProductCategoryID() != productCategoryID) {
               // A spacer separates categories within a customer. None is written before the first
               // category, because the customer change reset productCategoryID to 0.
               if (productCategoryID != 0) {
                  detailLine = new Vector<Object>();
                  detailLine.addElement("ProductCategorySpacer");
                  reportDetails.addElement(detailLine);
               }
               //
               productCategoryID = record.getProductCategoryID();
               //
               // Get the number of products for the product category
               //
               int numProducts = 0;
               // The count stops at a change of either customer or category, so a category heading
               // never counts the next customer's records.
               for (int j=i; j<monthlyTotals.size(); j++) {
                  CustomerSalesMonthlyTotals rec = monthlyTotals.elementAt(j);
                  if (rec.getCustomerID() != customerID ||
                      rec.getProductCategoryID() != productCategoryID) break;
                  numProducts++;
               }
               //
               // There is more than one product being reported - this detail line is the subheading for the product category:
               //
               detailLine = new Vector<Object>();
               detailLine.addElement("ProductCategoryHeading");
               detailLine.addElement(record.getProductCategory());
               detailLine.addElement(new Integer(numProducts));
               reportDetails.addElement(detailLine);
            }
            //
            Vector monthlyTotalsYear1 = new Vector();
            float totalYTDYear1 = 0;
            float totalYear1 = 0;
            Vector monthlyTotalsYear2 = new Vector();
            float totalYTDYear2 = 0;
            float totalYear2 = 0;
            // These vectors collect the record's totals for each year in the order
            // getMonthlyTotals returns them. The year-to-date and full-year sums follow the same
            // month rule as the customer figures.
            for (int j=0; j<record.getMonthlyTotals().size(); j++) {
               int month = record.getMonthlyTotals().elementAt(j).getMonth();
               int year = record.getMonthlyTotals().elementAt(j).getYear();
               if (year == Integer.parseInt((String)year1Param.getSelectedItem())) {
                  monthlyTotalsYear1.addElement(record.getMonthlyTotals().elementAt(j).getTotal());
                  totalYear1 += record.getMonthlyTotals().elementAt(j).getTotal();
                  if (month <= currMonth) {
                     totalYTDYear1 += record.getMonthlyTotals().elementAt(j).getTotal();
                  }
               }
               else if (year == Integer.parseInt((String)year2Param.getSelectedItem())) {
                  monthlyTotalsYear2.addElement(record.getMonthlyTotals().elementAt(j).getTotal());
                  totalYear2 += record.getMonthlyTotals().elementAt(j).getTotal();
                  if (month <= currMonth) {
                     totalYTDYear2 += record.getMonthlyTotals().elementAt(j).getTotal();
                  }
               }
            }
            //
            // The totals line for year 2 for the product
            //
            detailLine = new Vector<Object>();
            // The year 2 Product line also carries the year 1 vector and totals after its own
            // figures. The year 1 line carries its own figures twice. Every Product line therefore
            // has the same nine elements.
            detailLine.addElement("Product");
            detailLine.addElement(record.getProductDescription());
            detailLine.addElement((String)year2Param.getSelectedItem());
            detailLine.addElement(monthlyTotalsYear2);
            detailLine.addElement(new Float(totalYTDYear2));
            detailLine.addElement(new Float(totalYear2));
            detailLine.addElement(monthlyTotalsYear1);
            detailLine.addElement(new Float(totalYTDYear1));
            detailLine.addElement(new Float(totalYear1));
            reportDetails.addElement(detailLine);
            //
            // The totals line for year 1 for the product
            //
            detailLine = new Vector<Object>();
            detailLine.addElement("Product");
            detailLine.addElement(record.getProductDescription());
            detailLine.addElement((String)year1Param.getSelectedItem());
            detailLine.addElement(monthlyTotalsYear1);
            detailLine.addElement(new Float(totalYTDYear1));
            detailLine.addElement(new Float(totalYear1));
            detailLine.addElement(monthlyTotalsYear1);
            detailLine.addElement(new Float(totalYTDYear1));
            detailLine.addElement(new Float(totalYear1));
            reportDetails.addElement(detailLine);
            //
            // The year on year variance line
            //
            detailLine = new Vector<Object>();
            // The variance line for the product carries the year 2 figures, then the year 1
            // figures, in the same layout as the Product lines.
            detailLine.addElement("ProductVariance");
            detailLine.addElement(record.getProductDescription());
            detailLine.addElement((String)year2Param.getSelectedItem());
            detailLine.addElement(monthlyTotalsYear2);
            detailLine.addElement(new Float(totalYTDYear2));
            detailLine.addElement(new Float(totalYear2));
            detailLine.addElement(monthlyTotalsYear1);
            detailLine.addElement(new Float(totalYTDYear1));
            detailLine.addElement(new Float(totalYear1));
            reportDetails.addElement(detailLine);
            //
            // Add the product's figures to the customer totals
            //
            for (int j=0; j<record.getMonthlyTotals().size(); j++) {
               // Adds this product's figures into the current customer's month-indexed arrays. The
               // CustomerTotals lines use them when the customer changes or the loop ends.
               int month = record.getMonthlyTotals().elementAt(j).getMonth();
               int year = record.getMonthlyTotals().elementAt(j).getYear();
               if (year == Integer.parseInt((String)year1Param.getSelectedItem())) {
                  customerTotalsYear1[month] += record.getMonthlyTotals().elementAt(j).getTotal();
                  customerTotalYear1 += record.getMonthlyTotals().elementAt(j).getTotal();
                  if (month <= currMonth) {
                     customerYTDTotalYear1 += record.getMonthlyTotals().elementAt(j).getTotal();
                  }
               }
               else if (year == Integer.parseInt((String)year2Param.getSelectedItem())) {
                  customerTotalsYear2[month] += record.getMonthlyTotals().elementAt(j).getTotal();
                  customerTotalYear2 += record.getMonthlyTotals().elementAt(j).getTotal();
                  if (month <= currMonth) {
                     customerYTDTotalYear2 += record.getMonthlyTotals().elementAt(j).getTotal();
                  }
               }
            }
         }
      }
      //
      if (productIDs.size() == 1) {
         // Product totals spacer line:
         detailLine = new Vector<Object>();
         // With one product, the grand totals for year 1 and then year 2 are written even when
         // there were no records, which gives rows of zeros. Otherwise the branch below writes the
         // last customer's totals, unless no customer was seen.
         detailLine.addElement("ProductTotalSpacer");
         reportDetails.addElement(detailLine);
         //
         // Insert the totals for the product
         //
         detailLine = new Vector<Object>();
         detailLine.addElement("ProductTotals");
         detailLine.addElement(productTotalsYear1);
         detailLine.addElement(new Float(productYTDTotalYear1));
         detailLine.addElement(new Float(productTotalYear1));
         reportDetails.addElement(detailLine);
         // Product totals spacer line:
         detailLine = new Vector<Object>();
         detailLine.addElement("ProductTotalSpacer");
         reportDetails.addElement(detailLine);
         //
         detailLine = new Vector<Object>();
         detailLine.addElement("ProductTotals");
         detailLine.addElement(productTotalsYear2);
         detailLine.addElement(new Float(productYTDTotalYear2));
         detailLine.addElement(new Float(productTotalYear2));
         reportDetails.addElement(detailLine);
      }
      else if (customerID != 0) {
         // Customer totals spacer line:
         detailLine = new Vector<Object>();
         detailLine.addElement("CustomerTotalSpacer");
         reportDetails.addElement(detailLine);
         //
         // Insert the totals for the last customer
         //
         detailLine = new Vector<Object>();
         detailLine.addElement("CustomerTotals");
         detailLine.addElement(customerTotalsYear1);
         detailLine.addElement(new Float(customerYTDTotalYear1));
         detailLine.addElement(new Float(customerTotalYear1));
         reportDetails.addElement(detailLine);
         // Customer totals spacer line:
         detailLine = new Vector<Object>();
         detailLine.addElement("CustomerTotalSpacer");
         reportDetails.addElement(detailLine);
         //
         detailLine = new Vector<Object>();
         detailLine.addElement("CustomerTotals");
         detailLine.addElement(customerTotalsYear2);
         detailLine.addElement(new Float(customerYTDTotalYear2));
         detailLine.addElement(new Float(customerTotalYear2));
         reportDetails.addElement(detailLine);
      }
      // The first line is always the Titles line, and the rest follow record order.
      return reportDetails;
   }

   /**
    * Writes the report with the main frame as the parent window.
    */
   public void exportToExcel() {
      exportToExcel(Params.frame);
   }

   /**
    * Builds the title from both selected years, has the spreadsheet writer produce the file, and
    * opens it with the desktop's default application.
    */
   public void exportToExcel(JFrame parent) {
      String reportTitle = "Example Trading - Customer Sales By Month "+
         year1Param.getSelectedItem()+" vs "+year2Param.getSelectedItem();
      try {
         File exportFile = new ExportCustomerSalesByMonthYearOnYearToExcel(parent, reportTitle, getReportDetails()).writeToFile();
         // A null file means nothing was written, so nothing is opened. Any failure, including one
         // while opening the file, is shown in an error box.
         if (exportFile != null)
            Desktop.getDesktop().open(exportFile);
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Background worker that gathers the CustomerSalesMonthlyTotals records. run does the sales
    * phase, then the reserve-account phase. Both append to the same monthlyTotals vector and merge
    * rows that have the same customer and product ID. run then sorts the records and hands the
    * outcome to the event thread. Cancel requests are checked between rows.
    */
   class ExportThread extends Thread {

      /**
       * Filled only by this thread. getReportDetails reads it after run has posted
       * exportCompleted, so the two threads never use it at the same time.
       */
      private Vector<CustomerSalesMonthlyTotals> monthlyTotals = new Vector<CustomerSalesMonthlyTotals>();

      /**
       * volatile because cancel sets it on the event thread while this thread reads it in its
       * loops.
       */
      private volatile boolean keepRunning = true;

      /**
       * Set by whichever phase ran last: true when its loop reached the end, false when it
       * returned on a cancel. If neither phase runs, it stays false and no spreadsheet is made.
       */
      private boolean exportCompleted = false;

      public void run() {

         try {
            //
            // Sales order totals
            //
            if (includeSamples.isSelected() || includeNonSamples.isSelected()) {
               exportSalesOrderMonthlyTotals();
            }
            //
            // Transfer order totals for reserve accounts
            //
            if (includeReserveAccounts.isSelected()) {
               exportTransferOrderMonthlyTotals();
            }
            //
            sortMonthlyTotals();
            //
            final boolean completed = exportCompleted;
            // The flag is copied into a final local so the runnable can use it. Any exception from
            // a phase skips this step and goes to exportThreadException instead.
            EventQueue.invokeLater(new Runnable() { public void run() { exportCompleted(completed); } });
         } catch (Exception ex) {
            exportThreadException(ex.getMessage(), "Customer Sales By Month Year On Year");
         }
      }

      /**
       * Only clears the flag. The loops notice it after the current row, so the thread stops
       * shortly after the call rather than at once.
       */
      public void cancel() {
         keepRunning = false;
      }

      /**
       * Returns the live vector, not a copy.
       */
      public Vector<CustomerSalesMonthlyTotals> getMonthlyTotals() {
         return monthlyTotals;
      }

      /**
       * Orders by customer name, then category, then product description, using String.compareTo,
       * which is case-sensitive. getReportDetails groups records by consecutive runs, so this
       * order decides its blocks.
       */
      private void sortMonthlyTotals(){
         Collections.sort(monthlyTotals, new Comparator<CustomerSalesMonthlyTotals>(){
            public int compare(CustomerSalesMonthlyTotals record1, CustomerSalesMonthlyTotals record2){
               int c = record1.getCustomerName().compareTo(record2.getCustomerName());
               if (c == 0) c = record1.getProductCategory().compareTo(record2.getProductCategory());
               if (c == 0) c = record1.getProductDescription().compareTo(record2.getProductDescription());
               return c;
            }
         });
      }

      /**
       * Sales phase. It works out the date range and the filters, counts the matching customers
       * for the progress bar, then reads each customer's sales order items in range. Each item's
       * cases are added to the record for its customer and product, in the month the item falls
       * in. Branch sales go to their head office and child products to their parent, so each head
       * office and parent product gets a single record.
       */
      private void exportSalesOrderMonthlyTotals() throws Exception {
         LightDateField dateFrom = new LightDateField();
         dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         try {
            // The range covers both whole years, from 1 Jan of year 1 to 31 Dec of year 2. A parse
            // failure here is swallowed.
            dateFrom.setDate("1-Jan-"+(String)year1Param.getSelectedItem());
         } catch (Exception e) { }
         LightDateField dateTo = new LightDateField();
         dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         try {
            dateTo.setDate("31-Dec-"+(String)year2Param.getSelectedItem());
         } catch (Exception e) { }
         LightDateField orderPlacedDate = new LightDateField();
         orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         LightDateField deliveryReportDate = new LightDateField();
         deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         Calendar cal = Calendar.getInstance();
         int currMonth = cal.get(Calendar.MONTH);
         int currYear = cal.get(Calendar.YEAR);
         //
         // The sales reps the user has access to
         //
         String salesReps = "'"+StringManager.SQLStringFormat(Params.userID)+"'";
         String query =
            " select TaskUserID"+
            " from   tblTaskAccessRights"+
            " where  UserID = '"+StringManager.SQLStringFormat(Params.userID)+"'";
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
               String userID = resultSet.getString(1);
               // Builds a comma-separated list of quoted user IDs: the current user first, then
               // each task user granted to them. The list starts non-empty, so every later ID is
               // preceded by a comma, giving 'U1', 'U2', 'U3'.
               if (!salesReps.equals("")) salesReps += ", ";
               salesReps += "'"+StringManager.SQLStringFormat(userID)+"'";
            }
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         }
         //
         // The selected customer together with its head office group
         //
         String customerIDs = "";
         // Expands the chosen customer into its head office group. A customer that is itself a
         // head office gives itself plus every customer whose HOCustomerID points to it. A
         // customer with a head office gives that head office plus all its branches, itself
         // included. Any other customer gives only itself. For a branch of head office 10, the
         // result is 10 followed by the branch IDs, such as 10, 11, 12.
         if (customerParam.getSelectedIndex() > 0) {
            query =
               " select HeadOffice,"+
               "        HOCustomerID"+
               " from   tblCustomer"+
               " where  ID = "+getCustomerID((String)customerParam.getSelectedItem());
            try {
               ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
               if (resultSet.next()) {
                  String headOfficeStr = resultSet.getString(1);
                  int headOfficeCustomerID = resultSet.getInt(2);
                  boolean headOffice = false;
                  if (headOfficeStr != null && headOfficeStr.equals("T")) headOffice = true;
                  if (headOffice) headOfficeCustomerID = getCustomerID((String)customerParam.getSelectedItem());
                  if (headOffice || headOfficeCustomerID != 0) {
                     customerIDs += headOfficeCustomerID;
                     String query3 =
                        " select ID"+
                        " from   tblCustomer"+
                        " where  HOCustomerID = "+headOfficeCustomerID;
                     // Runs under a third statement name while the head office result set is still
                     // open.
                     ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);
                     while (resultSet3.next()) {
                        int customerID = resultSet3.getInt(1);
                        if (!customerIDs.equals("")) customerIDs += ", ";
                        customerIDs += customerID;
                     }
                     resultSet3.close();
                  }
                  else {
                     customerIDs += getCustomerID((String)customerParam.getSelectedItem());
                  }
               }
               resultSet.close();
            } catch (SQLException ex) {
               throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
         }
         //
         String whereClause =
            " where  tblCustomer.ID in ("+
            "   select Distinct tblSalesOrder.CustomerID"+
            "   from   ((tblSalesOrderItem"+
            "   left join tblSalesOrder"+
            "   on     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)"+
            "   left join tblProduct"+
            "   on     tblProduct.ID = tblSalesOrderItem.ProductID)"+
            "   left join tblProductCategory"+
            "   on     tblProductCategory.ID = tblProduct.ProductCategoryID"+
            "   where  tblSalesOrder.DeliveryReportDate between "+dateFrom.getDBQueryDate()+
            "\t\t\t\t\t        and "+dateTo.getDBQueryDate()+
            " and    (tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
         // The where clause opened above keeps only customers with at least one sales order item
         // delivered in range, on a product not excluded from sales reports. These supplier,
         // category, product and samples filters extend that subquery. Its closing parenthesis is
         // added only after them, so any new item filter belongs before that point.
         if (supplierParam.getSelectedIndex() > 0) {
            whereClause +=
               " and tblProduct.SupplierID = "+getSupplierID((String)supplierParam.getSelectedItem());
         }
         if (productCategoryParam.getSelectedIndex() > 0) {
            whereClause +=
               " and    tblProductCategory.ID = "+getProductCategoryID((String)productCategoryParam.getSelectedItem());
         }
         if (!productIDs.isEmpty()) {
            String products = "";
            for (int i=0; i<productIDs.size(); i++) {
               if (!products.equals("")) products += ", ";
               products += productIDs.elementAt(i);
            }
            
            whereClause +=
               " and    tblProduct.ID in ("+products+")";
         }
         //
         if (includeSamples.isSelected() && !includeNonSamples.isSelected()) {
            whereClause += " and    tblSalesOrder.Samples = 'T'";
         }
         if (includeNonSamples.isSelected() && !includeSamples.isSelected()) {
            whereClause += " and    tblSalesOrder.Samples = 'F'";
         }
         // Closes the subquery. The conditions after this apply to tblCustomer directly.
         whereClause += ")";
         if (customerTypeParam.getSelectedIndex() > 0) {
            if (whereClause == null) {
               // The selected index is used on Params.customerTypeIDs, which must be aligned with
               // the customer type pick list.
               whereClause = " where tblCustomer.CustomerTypeID = "+Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
            }
            else {
               whereClause += " and tblCustomer.CustomerTypeID = "+Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
            }
         }
         if (customerParam.getSelectedIndex() > 0) {
            if (whereClause == null) {
               whereClause = " where   tblCustomer.ID in ("+customerIDs+")";
            }
            else {
               whereClause += " and    tblCustomer.ID in ("+customerIDs+")";
            }
         }

         // A chosen rep limits the export to customers listed against that rep's ID. The displayed
         // name is mapped back to the ID through getUserID.
         if (salesRepParam.getSelectedIndex() > 0) {
            if (whereClause == null) {
               whereClause =
                  " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep"+
                  " where SalesRep = '"+StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem()))+"')";
            }
            else {
               whereClause +=
                  " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep"+
                  " where SalesRep = '"+StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem()))+"')";
            }
         }
         else if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
            // With no rep chosen, a secured user other than SYSTEM sees customers whose rep is in
            // salesReps, plus customers with no rep at all. The left join gives those customers a
            // null rep, which the second condition accepts.
            if (whereClause == null) {
               whereClause =
                  " where  tblCustomer.ID in (select DISTINCT tblCustomer.ID from tblCustomer"+
                  " left join tblCustomerSalesRep on tblCustomerSalesRep.CustomerID = tblCustomer.ID"+
                  " where tblCustomerSalesRep.SalesRep in ("+salesReps+")"+
                  " or tblCustomerSalesRep.SalesRep is null)";
            }
            else {
               whereClause +=
                  " and    tblCustomer.ID in (select DISTINCT tblCustomer.ID from tblCustomer"+
                  " left join tblCustomerSalesRep on tblCustomerSalesRep.CustomerID = tblCustomer.ID"+
                  " where tblCustomerSalesRep.SalesRep in ("+salesReps+")"+
                  " or tblCustomerSalesRep.SalesRep is null)";
            }
         }
         // The count uses the same joins and the same where text as the main query, so
         // numberOfRecords matches the number of customer rows the loop will read.
         String countQuery =
            " select count(*)"+
            " from   tblCustomer"+
            " left join tblCustomer as HeadOffice on"+
            "    HeadOffice.ID = tblCustomer.HOCustomerID";
         if (whereClause != null) {
            countQuery += whereClause;
         }
         query =
            " select tblCustomer.ID,\t"+
            "      tblCustomer.TradingName,"+
            "        HeadOffice.ID,\t"+
            "      HeadOffice.TradingName"+
            " from   tblCustomer"+
            " left join tblCustomer as HeadOffice on"+
            "    HeadOffice.ID = tblCustomer.HOCustomerID";
         if (whereClause != null) {
            query += whereClause;
         }
         query +=
            " order by"+
            "\ttblCustomer.TradingName";
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
            if (resultSet.next()) {
               numberOfRecords = resultSet.getInt(1);
            }
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         }
         // Progress starts again from zero for this phase.
         recordCount = 0;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
               // One pass per customer. The head office ID and name are 0 and null when the
               // customer has none, because the join is a left join.
               long customerID = resultSet.getInt(1);
               String customerName = resultSet.getString(2);
               long headOfficeCustomerID = resultSet.getInt(3);
               String headOfficeCustomerName = resultSet.getString(4);
               // The item query for this customer repeats the date, exclusion, supplier, category,
               // product and samples filters of the outer subquery, so only items that qualified
               // the customer are counted. It runs under a different statement name from the outer
               // loop, whose result set is still open.
               String query2 =
                  " select tblProductCategory.ID,\t"+
                  "     tblProductCategory.Name,\t"+
                  "     tblBrand.ID,\t"+
                  "     tblBrand.Name,\t"+
                  "     tblProduct.ID,\t"+
                  "     tblProduct.ProductName,\t"+
                  "     tblProduct.BottlesPerCase,\t"+
                  "     ParentProduct.ID,\t"+
                  "     ParentProduct.ProductName,\t"+
                  "     tblSalesOrder.SalesOrderNumber,\t"+
                  "     tblSalesOrder.OrderPlacedDate,\t"+
                  "     tblSalesOrder.DeliveryReportDate,\t"+
                  "     tblSalesOrderItem.CasesOrdered,\t"+
                  "     tblSalesOrderItem.BottlesOrdered,"+
                  "        tblSalesOrderItem.TotalBottlesReLanded,\t"+
                  "     tblSalesOrderItem.NetTotalBottlesOrdered"+
                  " from   ((((tblSalesOrderItem"+
                  " left join tblSalesOrder"+
                  " on     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)"+
                  " left join tblProduct"+
                  " on     tblProduct.ID = tblSalesOrderItem.ProductID)"+
                  " left join tblProduct as ParentProduct"+
                  " on     ParentProduct.ID = tblproduct.ParentProductID)"+
                  " left join tblProductCategory"+
                  " on     tblProductCategory.ID = tblProduct.ProductCategoryID)"+
                  " left join tblBrand"+
                  " on     tblBrand.ID = tblproduct.BrandID"+
                  " where  tblSalesOrder.CustomerID = "+customerID+
                  " and    tblSalesOrder.DeliveryReportDate between "+dateFrom.getDBQueryDate()+
                  "\t\t\t\t\t      and "+dateTo.getDBQueryDate()+
                  " and    (tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
               if (supplierParam.getSelectedIndex() > 0) {
                  query2 +=
                     " and tblProduct.SupplierID = "+getSupplierID((String)supplierParam.getSelectedItem());
               }
               if (productCategoryParam.getSelectedIndex() > 0) {
                  query2 +=
                     " and    tblProductCategory.ID = "+getProductCategoryID((String)productCategoryParam.getSelectedItem());
               }
               if (!productIDs.isEmpty()) {
                  String products = "";
                  for (int i=0; i<productIDs.size(); i++) {
                     if (!products.equals("")) products += ", ";
                     products += productIDs.elementAt(i);
                  }
                  
                  query2 +=
                     " and    tblProduct.ID in ("+products+")";
               }
               //
               if (includeSamples.isSelected() && !includeNonSamples.isSelected()) {
                  query2 += " and    tblSalesOrder.Samples = 'T'";
               }
               if (includeNonSamples.isSelected() && !includeSamples.isSelected()) {
                  query2 += " and    tblSalesOrder.Samples = 'F'";
               }
               //
               query2 +=
                  " order by"+
                  "\ttblBrand.Name,"+
                  "\t\ttblProduct.ProductName";
               ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
               while (resultSet2.next()) {
                  long productCategoryID = resultSet2.getLong(1);
                  String productCategory = resultSet2.getString(2);
                  long brandID = resultSet2.getLong(3);
                  String brand = resultSet2.getString(4);
                  long productID = resultSet2.getInt(5);
                  String productName = resultSet2.getString(6);
                  int bottlesPerCase = resultSet2.getInt(7);
                  long parentProductID = resultSet2.getInt(8);
                  String parentProductName = resultSet2.getString(9);
                  String salesOrderNumber = resultSet2.getString(10);
                  orderPlacedDate.setDate(resultSet2.getDate(11));
                  deliveryReportDate.setDate(resultSet2.getDate(12));
                  int wholeCasesOrdered = resultSet2.getInt(13);
                  int bottlesOrdered = resultSet2.getInt(14);
                  int totalBottlesReLanded = resultSet2.getInt(15);
                  int netTotalBottlesOrdered = resultSet2.getInt(16);
                  if (productCategory != null) productCategory = productCategory.trim();
                  else productCategory = "";
                  if (brand != null) brand = brand.trim();
                  else brand = "";
                  //
                  int month = 0;
                  int year = 0;
                  // The month and year come from the delivery report date, or from the order
                  // placed date when no delivery date is shown.
                  if (!deliveryReportDate.getText().equals("")) {
                     month = deliveryReportDate.getDate().get(Calendar.MONTH);
                     year = deliveryReportDate.getDate().get(Calendar.YEAR);
                  }
                  else {
                     month = orderPlacedDate.getDate().get(Calendar.MONTH);
                     year = orderPlacedDate.getDate().get(Calendar.YEAR);
                  }
                  if (dateTo.getDate().get(Calendar.YEAR) == currYear &&
                      month > currMonth) { }
                  // Cases = whole cases + loose bottles / bottles per case, minus relanded bottles
                  // expressed as cases. At 12 per case, 2 cases and 6 bottles make 2.5, and 3
                  // relanded bottles bring that to 2.25. The float cast keeps the fraction.
                  float casesOrdered = wholeCasesOrdered + (float)bottlesOrdered / bottlesPerCase;
                  if (totalBottlesReLanded != 0)
                     casesOrdered -= (float)totalBottlesReLanded / bottlesPerCase;
                  // A customer with a head office has its ID and name replaced for the rest of its
                  // rows, so its totals are filed under the head office.
                  if (headOfficeCustomerID != 0) {
                     customerID = headOfficeCustomerID;
                     customerName = headOfficeCustomerName;
                  }
                  // Sales of a child product are filed under its parent product's ID and name.
                  if (parentProductID != 0) {
                     productID = parentProductID;
                     productName = parentProductName;
                  }
                  //
                  // For the specified customer and product, does this monthly line already exist?
                  //
                  boolean updated = false;
                  // Searches the list for a record with this customer and product. If one is
                  // found, the cases are added to that month; otherwise a new record is started
                  // with this month. Every row scans the whole list, so the cost grows with the
                  // number of records.
                  for (int i=0; i<monthlyTotals.size(); i++) {
                     CustomerSalesMonthlyTotals totals = monthlyTotals.elementAt(i);
                     if (totals.getCustomerID() == customerID &&
                         totals.getProductID() == productID) {
                        totals.addMonthlyTotal(month, year, casesOrdered);
                        updated = true;
                        break;
                     }
                  }
                  if (!updated) {
                     CustomerSalesMonthlyTotals totals = new CustomerSalesMonthlyTotals(customerID, customerName,
                        productID, productName, brandID, brand, dateFrom, dateTo);
                     totals.setMonthlyTotal(month, year, casesOrdered);
                     monthlyTotals.addElement(totals);
                  }
                  // Cancel is checked after each item row and again after each customer. The phase
                  // returns early with exportCompleted false, and run still goes on to the reserve
                  // phase if that box is ticked.
                  if (!keepRunning) {
                     exportCompleted = false;
                     return;
                  }
               }
               resultSet2.close();
               if (!keepRunning) {
                  exportCompleted = false;
                  return;
               }
               //
               recordCount++;
               // Progress is posted after each customer. The sleep of 0 milliseconds and 1
               // nanosecond pauses this thread briefly, so other threads get a turn between
               // customers.
               setProgress();
               sleep(0, 1);
            }
            // Reached only after every customer row has been processed, which lets the flag below
            // mark the phase complete.
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         } catch (Exception e) {
            throw e;
         }
         //
         exportCompleted = true;
      }

      /**
       * Reserve-account phase. It follows the sales phase's steps, but reads transfer order items
       * for each warehouse flagged as a reserve account. Each warehouse's transfers are filed
       * under its reserve customer's head office, or else under the reserve customer. A warehouse
       * with no customer is filed under itself. Records merge with the sales records when customer
       * and product IDs match.
       */
      private void exportTransferOrderMonthlyTotals() throws Exception {
         LightDateField dateFrom = new LightDateField();
         dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         try {
            // Same two-year range as the sales phase, and a parse failure is again swallowed.
            dateFrom.setDate("1-Jan-"+(String)year1Param.getSelectedItem());
         } catch (Exception e) { }
         LightDateField dateTo = new LightDateField();
         dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         try {
            dateTo.setDate("31-Dec-"+(String)year2Param.getSelectedItem());
         } catch (Exception e) { }
         LightDateField orderPlacedDate = new LightDateField();
         orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         LightDateField deliveryReportDate = new LightDateField();
         deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         Calendar cal = Calendar.getInstance();
         int currMonth = cal.get(Calendar.MONTH);
         int currYear = cal.get(Calendar.YEAR);
         //
         // The sales reps the user has access to
         //
         String salesReps = "'"+StringManager.SQLStringFormat(Params.userID)+"'";
         String query =
            " select TaskUserID"+
            " from   tblTaskAccessRights"+
            " where  UserID = '"+StringManager.SQLStringFormat(Params.userID)+"'";
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
               String userID = resultSet.getString(1);
               if (!salesReps.equals("")) salesReps += ", ";
               salesReps += "'"+StringManager.SQLStringFormat(userID)+"'";
            }
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         }

         // A transfer falls in range by its delivery report date when it has one, and otherwise by
         // its order placed date. Unlike the sales phase, no customer type, customer or samples
         // filter is added here.
         String whereClause =
            " where  tblWarehouse.ReserveAccount = 'T'"+
            " and    tblWarehouse.ID in ("+
            "   select Distinct tblTransferOrder.WarehouseID"+
            "   from   ((tblTransferOrderItem"+
            "   left join tblTransferOrder"+
            "   on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)"+
            "   left join tblProduct"+
            "   on     tblProduct.ID = tblTransferOrderItem.ProductID)"+
            "   left join tblProductCategory"+
            "   on     tblProductCategory.ID = tblProduct.ProductCategoryID"+
            "   where  ((tblTransferOrder.DeliveryReportDate is null"+
            "   and      tblTransferOrder.OrderPlacedDate between "+dateFrom.getDBQueryDate()+
            "\t\t\t\t\t      and "+dateTo.getDBQueryDate()+")"+
            "   or      (tblTransferOrder.DeliveryReportDate is not null"+
            "   and      tblTransferOrder.DeliveryReportDate between "+dateFrom.getDBQueryDate()+
            "\t\t\t\t\t          and "+dateTo.getDBQueryDate()+"))"+
            " and    (tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
         if (supplierParam.getSelectedIndex() > 0) {
            whereClause +=
               " and tblProduct.SupplierID = "+getSupplierID((String)supplierParam.getSelectedItem());
         }
         if (productCategoryParam.getSelectedIndex() > 0) {
            whereClause +=
               " and    tblProductCategory.ID = "+getProductCategoryID((String)productCategoryParam.getSelectedItem());
         }
         if (!productIDs.isEmpty()) {
            String products = "";
            for (int i=0; i<productIDs.size(); i++) {
               if (!products.equals("")) products += ", ";
               products += productIDs.elementAt(i);
            }
            
            whereClause +=
               " and    tblProduct.ID in ("+products+")";
         }
         //
         whereClause += ")";
         // A chosen rep limits the export to warehouses whose reserve customer is listed against
         // that rep.
         if (salesRepParam.getSelectedIndex() > 0) {
            if (whereClause == null) {
               whereClause =
                  " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep"+
                  " where SalesRep = '"+StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem()))+"')";
            }
            else {
               whereClause +=
                  " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep"+
                  " where SalesRep = '"+StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem()))+"')";
            }
         }
         else if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
            // Here a secured user sees only customers with a rep in salesReps. Unlike the sales
            // phase, there is no clause for customers without a rep.
            if (whereClause == null) {
               whereClause =
                  " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep"+
                  " where SalesRep in ("+salesReps+"))";
            }
            else {
               whereClause +=
                  " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep"+
                  " where SalesRep in ("+salesReps+"))";
            }
         }
         // The count has the same joins and where text as the warehouse query, so the progress
         // total matches the warehouse rows read.
         String countQuery =
            " select count(*)"+
            " from   tblWarehouse"+
            " left join tblCustomer on"+
            "     tblCustomer.ID = tblWarehouse.ReserveCustomerID";
         if (whereClause != null) {
            countQuery += whereClause;
         }
         query =
            " select tblWarehouse.ID,\t"+
            "     tblWarehouse.Name,"+
            "        tblCustomer.ID,"+
            "        tblCustomer.TradingName,"+
            "        HeadOffice.ID,\t"+
            "     HeadOffice.TradingName"+
            " from   (tblWarehouse"+
            " left join tblCustomer on"+
            "     tblCustomer.ID = tblWarehouse.ReserveCustomerID)"+
            " left join tblCustomer as HeadOffice on"+
            "    HeadOffice.ID = tblCustomer.HOCustomerID";
         if (whereClause != null) {
            query += whereClause;
         }
         query +=
            " order by"+
            "\ttblWarehouse.Name";
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
            if (resultSet.next()) {
               numberOfRecords = resultSet.getInt(1);
            }
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         }
         // Progress starts again from zero for the warehouses.
         recordCount = 0;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
               long warehouseID = resultSet.getInt(1);
               String warehouseName = resultSet.getString(2);
               long reserveCustomerID = resultSet.getLong(3);
               String reserveCustomerName = resultSet.getString(4);
               long headOfficeCustomerID = resultSet.getInt(5);
               String headOfficeCustomerName = resultSet.getString(6);
               //
               // Negative, so a warehouse never shares an ID with a customer.
               long custID = -warehouseID;
               String custName = warehouseName;
               // For warehouse 7 with no customer, the record is keyed -7 and named after the
               // warehouse. For a warehouse whose reserve customer is 20 and whose head office is
               // 5, it is keyed 5.
               if (reserveCustomerID != 0) {
                  //
                  // Warehouse is owned by customer
                  //
                  if (headOfficeCustomerID != 0) {
                     custID = headOfficeCustomerID;
                     custName = headOfficeCustomerName;
                  }
                  else {
                     custID = reserveCustomerID;
                     custName = reserveCustomerName;
                  }
               }
               // Item lines for this warehouse repeat the date, exclusion, supplier, category and
               // product filters of the outer subquery, and run under the second statement name
               // while the warehouse result set is still open.
               String query2 =
                  " select tblProductCategory.ID,\t"+
                  "     tblProductCategory.Name,\t"+
                  "     tblBrand.ID,\t"+
                  "     tblBrand.Name,\t"+
                  "     tblProduct.ID,\t"+
                  "     tblProduct.ProductName,\t"+
                  "     tblProduct.BottlesPerCase,\t"+
                  "     ParentProduct.ID,\t"+
                  "     ParentProduct.ProductName,\t"+
                  "     tblTransferOrder.OrderPlacedDate,\t"+
                  "     tblTransferOrder.DeliveryReportDate,\t"+
                  "     tblTransferOrderItem.CasesTransferred,\t"+
                  "     tblTransferOrderItem.BottlesTransferred"+
                  " from   ((((tblTransferOrderItem"+
                  " left join tblTransferOrder"+
                  " on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)"+
                  " left join tblProduct"+
                  " on     tblProduct.ID = tblTransferOrderItem.ProductID)"+
                  " left join tblProduct as ParentProduct"+
                  " on     ParentProduct.ID = tblproduct.ParentProductID)"+
                  " left join tblProductCategory"+
                  " on     tblProductCategory.ID = tblProduct.ProductCategoryID)"+
                  " left join tblBrand"+
                  " on     tblBrand.ID = tblproduct.BrandID"+
                  " where  tblTransferOrder.WarehouseID = "+warehouseID+
                  " and    ((tblTransferOrder.DeliveryReportDate is null"+
                  " and      tblTransferOrder.OrderPlacedDate between "+dateFrom.getDBQueryDate()+
                  "\t\t\t\t\t      and "+dateTo.getDBQueryDate()+")"+
                  " or      (tblTransferOrder.DeliveryReportDate is not null"+
                  " and      tblTransferOrder.DeliveryReportDate between "+dateFrom.getDBQueryDate()+
                  "\t\t\t\t\t          and "+dateTo.getDBQueryDate()+"))"+
                  " and    (tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
               if (supplierParam.getSelectedIndex() > 0) {
                  query2 +=
                     " and tblProduct.SupplierID = "+getSupplierID((String)supplierParam.getSelectedItem());
               }
               if (productCategoryParam.getSelectedIndex() > 0) {
                  query2 +=
                     " and    tblProductCategory.ID = "+getProductCategoryID((String)productCategoryParam.getSelectedItem());
               }
               if (!productIDs.isEmpty()) {
                  String products = "";
                  for (int i=0; i<productIDs.size(); i++) {
                     if (!products.equals("")) products += ", ";
                     products += productIDs.elementAt(i);
                  }
                  
                  query2 +=
                     " and    tblProduct.ID in ("+products+")";
               }
               //
               query2 +=
                  " order by"+
                  "\ttblBrand.Name,"+
                  "\t\ttblProduct.ProductName";
               ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
               while (resultSet2.next()) {
                  long productCategoryID = resultSet2.getLong(1);
                  String productCategory = resultSet2.getString(2);
                  long brandID = resultSet2.getLong(3);
                  String brand = resultSet2.getString(4);
                  long productID = resultSet2.getInt(5);
                  String productName = resultSet2.getString(6);
                  int bottlesPerCase = resultSet2.getInt(7);
                  long parentProductID = resultSet2.getInt(8);
                  String parentProductName = resultSet2.getString(9);
                  orderPlacedDate.setDate(resultSet2.getDate(10));
                  deliveryReportDate.setDate(resultSet2.getDate(11));
                  int wholeCasesTransferred = resultSet2.getInt(12);
                  int bottlesTransferred = resultSet2.getInt(13);
                  if (productCategory != null) productCategory = productCategory.trim();
                  else productCategory = "";
                  if (brand != null) brand = brand.trim();
                  else brand = "";
                  //
                  int month = 0;
                  int year = 0;
                  // The same month rule as the sales phase: delivery report date first, then the
                  // order placed date.
                  if (!deliveryReportDate.getText().equals("")) {
                     month = deliveryReportDate.getDate().get(Calendar.MONTH);
                     year = deliveryReportDate.getDate().get(Calendar.YEAR);
                  }
                  else {
                     month = orderPlacedDate.getDate().get(Calendar.MONTH);
                     year = orderPlacedDate.getDate().get(Calendar.YEAR);
                  }
                  if (dateTo.getDate().get(Calendar.YEAR) == currYear &&
                      month > currMonth) { }
                  // No relanding is deducted for transfers. 3 cases and 4 bottles at 12 per case
                  // give 3 + 4 / 12, about 3.333.
                  float casesTransferred = wholeCasesTransferred + (float)bottlesTransferred / bottlesPerCase;
                  if (parentProductID != 0) {
                     productID = parentProductID;
                     productName = parentProductName;
                  }
                  //
                  boolean updated = false;
                  // Merges on customer and product in the same way as the sales phase. A transfer
                  // for a customer and product that already have a sales record adds to that
                  // record.
                  for (int i=0; i<monthlyTotals.size(); i++) {
                     CustomerSalesMonthlyTotals totals = monthlyTotals.elementAt(i);
                     if (totals.getCustomerID() == custID &&
                         totals.getProductID() == productID) {
                        totals.addMonthlyTotal(month, year, casesTransferred);
                        updated = true;
                        break;
                     }
                  }
                  if (!updated) {
                     CustomerSalesMonthlyTotals totals = new CustomerSalesMonthlyTotals(custID, custName,
                        productID, productName, brandID, brand, dateFrom, dateTo);
                     totals.setMonthlyTotal(month, year, casesTransferred);
                     monthlyTotals.addElement(totals);
                  }
                  // Cancel is checked after each row and again after each warehouse, returning
                  // with exportCompleted false.
                  if (!keepRunning) {
                     exportCompleted = false;
                     return;
                  }
               }
               resultSet2.close();
               if (!keepRunning) {
                  exportCompleted = false;
                  return;
               }
               //
               recordCount++;
               setProgress();
               sleep(0, 1);
            }
            // Reached only after every warehouse row has been processed, so the phase is marked
            // complete just after this.
            resultSet.close();
         } catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
         } catch (Exception e) {
            throw e;
         }
         //
         exportCompleted = true;
      }
   }

}
