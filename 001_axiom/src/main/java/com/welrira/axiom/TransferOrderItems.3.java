package com.welrira.axiom;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.CheckBoxCellEditor;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Panel that lists the items of one transfer order. The owning form is held only as an Object, so
 * totals and the back-order flag are passed through reflection.
 */
class TransferOrderItems extends JPanel {

   private Object parent;
   private JFrame parentFrame;
   private long transferOrderID;
   private long oldWarehouseID;
   private long warehouseID;
   private TransferOrderItemModel transferOrderItemModel = new TransferOrderItemModel();
   private JTable transferOrderItemTable = new JTable(transferOrderItemModel);
   private JButton navigateBack;
   private JButton navigateForward;
   private JLabel navigateLabel = new JLabel();
   private ChooseStockItem chooseStockItem;
   /**
    * The reason ID and name lists are parallel: the same index refers to the same reason. Index 0
    * always holds the placeholder pair (0, "").
    */
   private Vector<Integer> transferReasonIDs = new Vector<Integer>();
   private Vector<String> transferReasonNames = new Vector<String>();
   /**
    * The product ID, code and name lists are parallel in the same way, with the placeholder (0,
    * "", "") at index 0.
    */
   private Vector<Long> productIDs = new Vector<Long>();
   private Vector<String> productCodes = new Vector<String>();
   private Vector<String> productNames = new Vector<String>();
   /**
    * This is true only while the model runs its query. find() clears it on both the success and
    * the failure path.
    */
   private boolean finding = false;

   // Selects the row and starts editing the given cell once the event queue is free.
   private void editCell(final int row,
                         final int column) {
      EventQueue.invokeLater(
         new Runnable() {
            public void run() {
               transferOrderItemTable.clearSelection();
               transferOrderItemTable.addRowSelectionInterval(row, row);
               transferOrderItemTable.editCellAt(row, column);
               transferOrderItemTable.requestFocus();
               // Column 17 holds the duty-paid Boolean set in selectProduct, so its editor is a
               // check box rather than a text field.
               if (column == 17) {
                  ((CheckBoxCellEditor) transferOrderItemTable.getCellEditor(row, column)).getComponent().requestFocus();
               }
               ((DefaultCellEditor) transferOrderItemTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
         });
   }

   /**
    * Returns null when the ID is not among the loaded reasons.
    */
   private String getTransferReasonName(int transferReasonID) {
      String transferReasonName = null;
      int i = transferReasonIDs.indexOf(new Integer(transferReasonID));
      if (i >= 0) {
         transferReasonName = transferReasonNames.elementAt(i);
      }
      return transferReasonName;
   }

   /**
    * Returns 0 for an unknown name, and also for "" because of the placeholder at index 0. If two
    * reasons share a name, the first one in name order wins.
    */
   private int getTransferReasonID(String transferReasonName) {
      Integer transferReasonID = new Integer(0);
      int i = transferReasonNames.indexOf(transferReasonName);
      if (i >= 0) {
         transferReasonID = transferReasonIDs.elementAt(i);
      }
      return transferReasonID.intValue();
   }

   /**
    * The lists are rebuilt from scratch on each call. Names are trimmed, but a null name stays
    * null in the list.
    */
   private void getTransferReasons() throws Exception {
      transferReasonIDs.removeAllElements();
      transferReasonNames.removeAllElements();

      transferReasonIDs.addElement(new Integer(0));
      transferReasonNames.addElement("");

      String query =
         " select ID," +
         "	 Name from" +
         "	 tblStockTransferReason order by Name";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            int transferReasonID = resultSet.getInt(1);
            String transferReasonName = resultSet.getString(2);
            if (transferReasonName != null) {
               transferReasonName = transferReasonName.trim();
            }
            transferReasonIDs.addElement(new Integer(transferReasonID));
            transferReasonNames.addElement(transferReasonName);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         // The SQLException is rewrapped so that the message shown to the user carries the SQL
         // state and the vendor error code.
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
   }

   private String getProductCode(long productID) {
      String productCode = null;
      int i = productIDs.indexOf(new Long(productID));
      if (i >= 0) {
         productCode = productCodes.elementAt(i);
      }
      return productCode;
   }

   private String getProductName(long productID) {
      String productName = null;
      int i = productIDs.indexOf(new Long(productID));
      if (i >= 0) {
         productName = productNames.elementAt(i);
      }
      return productName;
   }

   /**
    * Returns 0 for an unknown name. A product whose name was null is stored as "", so it matches
    * the placeholder first and also yields 0.
    */
   private long getProductID(String productName) {
      Long productID = new Long(0);
      int i = productNames.indexOf(productName);
      if (i >= 0) {
         productID = productIDs.elementAt(i);
      }
      return productID.longValue();
   }

   /**
    * Null codes and names become "", so the lists never hold null.
    */
   private void getProducts() throws Exception {
      productIDs.removeAllElements();
      productCodes.removeAllElements();
      productNames.removeAllElements();

      productIDs.addElement(new Long(0));
      productCodes.addElement("");
      productNames.addElement("");

      String query =
         " select ID," +
         "	 ProductCode," +
         "        ProductName from" +
         "	 tblProduct order by ProductName";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            long productID = resultSet.getLong(1);
            String productCode = resultSet.getString(2);
            String productName = resultSet.getString(3);
            if (productCode != null) {
               productCode = productCode.trim();
            } else {
               productCode = "";
            }
            if (productName != null) {
               productName = productName.trim();
            } else {
               productName = "";
            }
            productIDs.addElement(new Long(productID));
            productCodes.addElement(productCode);
            productNames.addElement(productName);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
   }

   /**
    * The reason and product lists must be loaded before any lookup runs. A load failure is shown
    * in a dialog and is not rethrown, which can leave the lists holding only the placeholders.
    */
   public void init() {
      try {
         getTransferReasons();
         getProducts();
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * The totals are pushed to the parent from the now-empty model. Any failure while doing so is
    * ignored.
    */
   public void clear() {
      transferOrderID = 0;
      transferOrderItemModel.clear();
      setColumnSizes();
      setColumnCells();
      try {
         setTotalDuty(transferOrderItemModel.getTotalDuty());
         setTotalMiscCost(transferOrderItemModel.getTotalMiscCost());
      } catch (Exception ex) {}
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
   }

   public void find(long transferOrderID) {
      this.transferOrderID = transferOrderID;
      find();
   }

   /**
    * The flag is reset before the error dialog is shown. With no rows the navigation controls are
    * hidden. Otherwise the first row is selected and Back is disabled, because the view starts at
    * the first record. Forward is enabled only while more records remain.
    */
   private void find() {
      try {
         finding = true;
         transferOrderItemModel.executeQuery();
         finding = false;
      } catch (Exception ex) {
         finding = false;
         JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      setColumnSizes();
      setColumnCells();
      if (transferOrderItemModel.getRowCount() < 1) {
         transferOrderItemModel.clear();
         transferOrderItemModel.clear();
         setColumnSizes();
         setColumnCells();
         navigateBack.setVisible(false);
         navigateForward.setVisible(false);
         navigateLabel.setVisible(false);
      } else {
         transferOrderItemTable.addRowSelectionInterval(0,0);
         transferOrderItemTable.requestFocus();
         navigateBack.setVisible(true);
         navigateForward.setVisible(true);
         navigateLabel.setVisible(true);
         navigateBack.setEnabled(false);
         if (!transferOrderItemModel.getEndOfRecords()) {
            navigateForward.setEnabled(true);
         }
      }
      try {
         setTotalDuty(transferOrderItemModel.getTotalDuty());
         setTotalMiscCost(transferOrderItemModel.getTotalMiscCost());
      } catch (Exception ex) {}
   }

   // The parent form is reached by reflection, since it may be any of several form classes.
   private void setTransportCost(float transportCost) {
      try {
         Class[] parameterTypes = {Float.class};
         Object[] arguments = {new Float(transportCost)};
         Method setTransportCostMethod = parent.getClass().getMethod("setTransportCost", parameterTypes);
         setTransportCostMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
         ex.printStackTrace();
      }
   }

   private void setTotalDuty(float totalDuty) {
      try {
         Class[] parameterTypes = {Float.class};
         Object[] arguments = {new Float(totalDuty)};
         Method setTotalDutyMethod = parent.getClass().getMethod("setTotalDuty", parameterTypes);
         setTotalDutyMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
         ex.printStackTrace();
      }
   }

   private void setTotalMiscCost(float totalMiscCost) {
      try {
         Class[] parameterTypes = {Float.class};
         Object[] arguments = {new Float(totalMiscCost)};
         Method setTotalMiscCostMethod = parent.getClass().getMethod("setTotalMiscCost", parameterTypes);
         setTotalMiscCostMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Unlike the setters, lookup failures here propagate to the caller. The exception thrown inside
    * the parent's method is unwrapped, so the caller sees the original cause.
    */
   private boolean getBackOrder() throws Exception {
      try {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getBackOrderMethod = parent.getClass().getMethod("getBackOrder", parameterTypes);
         return((Boolean) getBackOrderMethod.invoke(parent, arguments)).booleanValue();
      }
      catch (NoSuchMethodException ex) {
         throw ex;
      }
      catch (IllegalAccessException ex) {
         throw ex;
      }
      catch (InvocationTargetException ex) {
         throw (Exception) ex.getCause();
      }
   }

   /**
    * Prices are effective on the order-placed date. The current date is used when that date is
    * blank, null, or fails to parse. Among the entries in force on that date, the one with the
    * latest StartDate is used. When no entry matches, the result is 0.
    */
   private float getProductUBCasePrice(long productID) throws Exception {
      float casePrice = 0.0f;
      LightDateField effectiveDate = new LightDateField();
      effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      try {
         if (getOrderPlacedDate() != null && !getOrderPlacedDate().equals("")) {
            effectiveDate.setDate(getOrderPlacedDate());
         } else {
            effectiveDate.setDate(Params.getCurrentDate());
         }
      } catch (Exception ex) {
         effectiveDate.setDate(Params.getCurrentDate());
      }
      String query =
         " select tblPriceListProduct.CasePrice from" +
         "	 tblPriceListProduct," +
         "        tblPriceList," +
         "        tblWarehouse where" +
         "	 tblPriceListProduct.PriceListID = tblPriceList.ID and" +
         "    tblWarehouse.PriceListID = tblPriceList.ID and" +
         "    tblWarehouse.ID = " + warehouseID + " and" +
         "	 tblPriceListProduct.ProductID = " + productID + " and" +
         "    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() + " and" +
         "    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ") order by tblPriceListProduct.StartDate desc";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            casePrice = resultSet.getFloat(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return casePrice;
   }

   private float getProductCaseDuty(long productID) throws Exception {
      float caseDuty = 0.0f;
      String query =
         " select CaseDuty from" +
         "   tblProduct where" +
         "  ID = " + productID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            caseDuty = resultSet.getFloat(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return caseDuty;
   }

   // Duty applies only when the warehouse's duty status adds duty to orders and the stock item is not duty paid.
   private float getCaseDuty(long stockItemID,
                             long productID,
                             float productCaseDuty) throws Exception {
      float caseDuty = 0.0f;
      // If the warehouse row is missing, this stays true, so duty is still applied unless the
      // stock item is duty paid.
      boolean addDutyToOrders = true;
      String query =
         " select DutyStatusID from" +
         "   tblWarehouse where" +
         "  ID = " + warehouseID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            int warehouseDutyStatusID = resultSet.getInt(1);
            // The duty status ID is used directly as an array index. It must lie within
            // Params.addDutyToOrders, or an ArrayIndexOutOfBoundsException is thrown.
            addDutyToOrders = Params.addDutyToOrders[warehouseDutyStatusID];
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      if (addDutyToOrders) {
         boolean dutyPaid = false;
         query =
            " select DutyPaid from" +
            "   tblStockItem where" +
            "  ID = " + stockItemID;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
               String dutyPd = resultSet.getString(1);
               // Only the exact value "T" counts as paid. Null, lowercase or any other value
               // counts as unpaid.
               if (dutyPd != null && dutyPd.equals("T")) {
                  dutyPaid = true;
               }
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         if (!dutyPaid) {
            caseDuty = productCaseDuty;
         } else {
            caseDuty = 0.0f;
         }
      }
      return caseDuty;
   }

   private boolean getDutyPaid(long stockItemID) throws Exception {
      boolean dutyPaid = false;
      String query =
         " select DutyPaid from" +
         "	 tblStockItem where" +
         "	 ID = " + stockItemID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            String dutyPd = resultSet.getString(1);
            if (dutyPd != null && dutyPd.equals("T")) {
               dutyPaid = true;
            }
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return dutyPaid;
   }

   /**
    * Any chooser that is already open is closed, so only one exists at a time. An active cell edit
    * is stopped first, so its value reaches the model before new rows arrive. Stock is chosen
    * against oldWarehouseID, while prices and duty in selectProduct use warehouseID.
    */
   public void add() throws Exception {
      if (chooseStockItem != null) {
         chooseStockItem.close();
      }
      if (transferOrderItemTable.isEditing()) {
         ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();
      }
      chooseStockItem =
         new ChooseStockItem(
            this,
            parentFrame,
            0L,
            oldWarehouseID,
            5,
            getBackOrder(),
            0,
            0L);
   }

   // Shows a dialog for any products that the customer does not yet list as stocked.
   private void checkCustomerStockedProducts(final long customerID,
                                             Vector products) throws Exception {
      // Each product is a vector laid out as [stockItemID, productID, code, name, rotation number,
      // best-before date], which is the order built in selectProduct. One query runs per product.
      final Vector missingProducts = new Vector();
      for (int i = 0; i < products.size(); i++) {
         Vector product = (Vector) products.elementAt(i);
         Long stockItemID = (Long) product.elementAt(0);
         Long productID = (Long) product.elementAt(1);
         String productCode = (String) product.elementAt(2);
         String productName = (String) product.elementAt(3);
         String rotationNumber = (String) product.elementAt(4);
         String bestBeforeDate = (String) product.elementAt(5);
         boolean exists = false;
         String query =
            " select ID from" +
            "   tblCustomerProductStocked where" +
            "  CustomerID = " + customerID + " and" +
            "    ProductID = " + productID;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
               exists = true;
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         if (!exists) {
            missingProducts.addElement(product);
         }
      }
      if (!missingProducts.isEmpty()) {
         final MissingCustomerProductsStocked missingCustomerProductsStocked = new MissingCustomerProductsStocked(this, parentFrame);
         // The dialog is not modal, so this method returns while the dialog is still open. Loading
         // its contents is deferred to windowOpened.
         final EscapeDialog dialog = new EscapeDialog(parentFrame, "Missing Customer Product Stocked", false);
         dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
               missingCustomerProductsStocked.init();
               missingCustomerProductsStocked.find(customerID, missingProducts);
            }
         });
         JButton okay = new JButton("Ok");
         okay.setPreferredSize(new Dimension(75, 25));
         okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               try {
                  missingCustomerProductsStocked.save();
                  dialog.dispose();
               } catch (Exception ex) {
                  JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         });
         JPanel buttonPanel = new JPanel();
         buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
         buttonPanel.add(okay);
         JPanel controlPanel = new JPanel();
         controlPanel.setLayout(new BorderLayout(5, 5));
         controlPanel.add(buttonPanel, BorderLayout.NORTH);
         controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
         String missingText = "The following product";
         if (missingProducts.size() > 1) {
            missingText += "s are not currently listed as stocked products for the customer";
         } else {
            missingText += " is not currently listed as a stocked product for the customer";
         }
         JLabel missingTextLabel = new JLabel(missingText);
         missingTextLabel.setForeground(Color.red);
         JPanel panel = new JPanel();
         panel.setLayout(new BorderLayout(0, 5));
         panel.add(missingTextLabel, BorderLayout.NORTH);
         panel.add(missingCustomerProductsStocked, BorderLayout.CENTER);
         panel.add(controlPanel, BorderLayout.EAST);
         panel.setBorder(new EmptyBorder(10, 10, 10, 10));
         dialog.getContentPane().add(panel, BorderLayout.CENTER);
         dialog.pack();
         Point point = parentFrame.getLocation();
         int frameHeight = parentFrame.getHeight();
         int frameWidth = parentFrame.getWidth();
         int dialogHeight = dialog.getHeight();
         int dialogWidth = dialog.getWidth();
         // This centres the dialog on the frame. For example, a 800x600 frame at (100,50) and a
         // 400x200 dialog give a translation of (200,200), so the dialog lands at (300,250). A
         // dialog larger than the frame gets a negative offset and extends past the frame's
         // top-left corner.
         int translateX = frameWidth/2 - dialogWidth/2;
         int translateY = frameHeight/2 - dialogHeight/2;
         point.translate(translateX, translateY);
         dialog.setLocation(point);
         dialog.setVisible(true);
      }
   }

   /**
    * Adds a single item row at the end of the table. Price and duty are looked up before the row
    * is created, so a lookup failure adds no row.
    */
   public void selectProduct(Long stockItemID,
                             Long productID,
                             String productCode,
                             String productName,
                             String rotationNumber,
                             String bestBeforeDate) throws Exception {
      LightAmountField ubCasePrice = new LightAmountField();
      ubCasePrice.setAmountFormat(Params.amountFormat);
      LightAmountField caseDuty = new LightAmountField();
      caseDuty.setAmountFormat(Params.amountFormat);
      LightAmountField dutyElement = new LightAmountField();
      dutyElement.setAmountFormat(Params.amountFormat);
      ubCasePrice.setAmount(getProductUBCasePrice(productID.longValue()));
      caseDuty.setAmount(getProductCaseDuty(productID.longValue()));
      // The product's case duty is read back from the formatted field before the warehouse and
      // duty-paid rules are applied.
      dutyElement.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) caseDuty.getAmount()));
      boolean dutyPaid = getDutyPaid(stockItemID);
      int rowId = 0;
      if (transferOrderItemModel.getRowCount() > 0) {
         rowId = transferOrderItemModel.getRowCount();
      }
      // The row is created and the column sizes and cell editors are reapplied before any values
      // are written into it.
      transferOrderItemModel.addRow(rowId);
      setColumnSizes();
      setColumnCells();
      transferOrderItemTable.addRowSelectionInterval(rowId, rowId);
      scrollRowToVisible(rowId);
      // Column numbers for the key values are separate from those for the display values. Here the
      // product and stock item IDs are stored as keys for columns 1 and 3.
      transferOrderItemModel.setKeyValueAt(productID, rowId, 1);
      transferOrderItemModel.setKeyValueAt(stockItemID, rowId, 3);
      transferOrderItemModel.setValueAt(productCode, rowId, 0);
      transferOrderItemModel.setValueAt(productName, rowId, 1);
      transferOrderItemModel.setValueAt(rotationNumber, rowId, 2);
      transferOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);
      // Price, case duty and duty element are stored as formatted text, not as numbers.
      transferOrderItemModel.setValueAt(ubCasePrice.getText(), rowId, 13);
      transferOrderItemModel.setValueAt(caseDuty.getText(), rowId, 14);
      transferOrderItemModel.setValueAt(dutyElement.getText(), rowId, 15);
      transferOrderItemModel.setValueAt(new Boolean(dutyPaid), rowId, 17);
      Vector product = new Vector();
      product.addElement(stockItemID);
      product.addElement(productID);
      product.addElement(productCode);
      product.addElement(productName);
      product.addElement(rotationNumber);
      product.addElement(bestBeforeDate);
      Vector products = new Vector();
      products.addElement(product);
      // A reserve customer ID of 0, or a missing warehouse row, means there is no customer, so the
      // stocked-products check is skipped.
      long customerID = 0;
      String query =
         " select ReserveCustomerID from" +
         "   tblWarehouse where" +
         "  ID = " + warehouseID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            customerID = resultSet.getLong(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      if (customerID != 0) {
         checkCustomerStockedProducts(customerID, products);
      }
   }
}
