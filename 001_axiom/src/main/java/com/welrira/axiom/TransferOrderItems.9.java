package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

class TransferOrderItems extends JPanel {
/* FIELDS */

  private long transferOrderID;
  private long oldWarehouseID;
  private long warehouseID;


/**
 * <code>TransferOrderItemModel</code>
 */

class TransferOrderItemModel extends AbstractTableModel {
    String query;
    ResultSet resultSet;
    Vector<Vector<Object>> rows = new Vector<>();


  /**
   * For each table row, keeps one tblProductTransaction record per transfer item in step with the
   * order. The record is deleted when neither warehouse has a reserve customer or stores stock
   * assets, or when the invoice number or date is blank. Otherwise it is updated in place or
   * inserted.
   */
  public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate) throws Exception {
    LightNumberField casesTransferred = new LightNumberField();
    LightNumberField bottlesTransferred = new LightNumberField();

    try {
        for (int row = 0; row < rows.size(); row++) {
            // Key column 0 must hold an Integer and column 1 a Long. Any other type throws
            // ClassCastException, which is rethrown below.
            int transferOrderItemID = ((Integer) getKeyValueAt(row, 0)).intValue();
            long productID = ( (Long) getKeyValueAt(row, 1)).longValue();

            // Stays 0 when the product row is missing, so cases then add no bottles to the total.
            int bottlesPerCase = 0;

            try {
                // Column 10 holds cases and column 11 loose bottles, both as text.
                casesTransferred.setNumber((String) getValueAt(row, 10));
            } catch (Exception e) {

            }
            try {
                bottlesTransferred.setNumber((String) getValueAt(row, 11));
            } catch (Exception e) {

            }


            // If a warehouse row is missing, these defaults make it count as having no reserve
            // customer and not storing stock assets.
            long oldWarehouseReserveCustomerID = 0;
            boolean oldWarehouseStoresStockAssets = false;
            long newWarehouseReserveCustomerID = 0;
            boolean newWarehouseStoresStockAssets = false;

            String query = " select BottlesPerCase" +
                    " from   tblProduct" +
                    " where  ID = " + productID;

            // Each result set is closed before the next query runs on the same named statement.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                bottlesPerCase = resultSet.getInt(1);
            }
            resultSet.close();

            query = " select ReserveCustomerID, " +
                     "       StoresStockAssets" +
                    " from   tblWarehouse" +
                    " where  ID = " + TransferOrderItems.this.oldWarehouseID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                oldWarehouseReserveCustomerID= resultSet.getLong(1);

                String storesStockAssetsStr= resultSet.getString(2);
                // Only the exact value "T" counts as storing stock assets. Null or any other value
                // leaves the flag false.
                if (storesStockAssetsStr != null &&  storesStockAssetsStr.equals("T")) {
                    oldWarehouseStoresStockAssets= true;
                }
            }
            resultSet.close();

            query = " select ReserveCustomerID, " +
                     "       StoresStockAssets" +
                    " from   tblWarehouse" +
                    " where  ID = " + TransferOrderItems.this.warehouseID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                newWarehouseReserveCustomerID= resultSet.getLong(1);

                String storesStockAssetsStr= resultSet.getString(2);
                if (storesStockAssetsStr != null &&  storesStockAssetsStr.equals("T")) {
                    newWarehouseStoresStockAssets= true;
                }
            }
            resultSet.close();

            // Worked example: 3 cases at 12 bottles per case plus 5 loose bottles gives 3 * 12 + 5
            // = 41 bottles.
            int totalBottlesTransferred = (casesTransferred.getNumber() * bottlesPerCase) +
                bottlesTransferred.getNumber();

           // Neither warehouse tracks stock, so no transaction should exist for this item.
           if (oldWarehouseReserveCustomerID == 0 &&
                newWarehouseReserveCustomerID == 0 &&
                !oldWarehouseStoresStockAssets &&
                !newWarehouseStoresStockAssets) {

                String delete = " delete from tblProductTransaction" +
                    " where  TransferOrderID = " + TransferOrderItems.this.transferOrderID +
                    " and    TransferOrderItemID = " + transferOrderItemID;

                DatabaseManager.executeUpdate("db_statement", delete);
            }
            else if (invoiceNumber != null && ! invoiceNumber.equals("") && ! invoiceDate.getText().equals("")) {
                boolean exists = false;
                long transactionID = 0;

                query = " select ID" +
                        " from   tblProductTransaction" +
                        " where  TransferOrderID = " + TransferOrderItems.this.transferOrderID +
                        " and    TransferOrderItemID = " + transferOrderItemID;

                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    transactionID = resultSet.getLong(1);
                    exists = true;
                }
                resultSet.close();

                // The sign is kept apart from NumBottles as a quoted SQL literal, so it can be
                // concatenated straight into both statements below.
                String numBottlesSign= "''";


                // Negative sign when the destination warehouse has a reserve customer
                if ( newWarehouseReserveCustomerID != 0) {
                    numBottlesSign= "'-'";

                }

                // The match on TransferOrderID and TransferOrderItemID finds at most one record,
                // so the update keeps its existing ID.
                if (exists) {
                    String saveStatement =
                        " update tblProductTransaction set" +
                        "    TransactionDate = " + invoiceDate.getDBDate() + "," +
                        "        NumBottles = " + totalBottlesTransferred + "," +
                        "        NumBottlesSign = " + numBottlesSign +
                        " where  ID = " + transactionID;

                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
                else {
                    // Links to purchase and sales orders are written as 0 because this record
                    // belongs only to the transfer item.
                    transactionID = IDGenerator.getID("tblProductTransaction", "ID");
                    String saveStatement =
                        " insert into tblProductTransaction" +
                        "   (ID," +
                        "    ProductID," +
                        "    TransactionDate," +
                        "    NumBottles," +
                        "    NumBottlesSign," +
                        "    PurchaseOrderID," +
                        "    PurchaseOrderItemID," +
                        "    SalesOrderID," +
                        "    SalesOrderItemID," +
                        "    TransferOrderID," +
                        "    TransferOrderItemID) values (" +
                        transactionID + "," +
                        productID + "," +
                        invoiceDate.getDBDate() + "," +
                        totalBottlesTransferred + "," +
                        numBottlesSign + "," +
                        0 + "," +
                        0 + "," +
                        0 + "," +
                        0 + "," +
                        TransferOrderItems.this.transferOrderID + "," +
                        transferOrderItemID + ")";

                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
            }
            else {
                // A blank invoice number or date removes any transaction already recorded for the
                // item.
                String delete = " delete from tblProductTransaction" +
                    " where  TransferOrderID = " + TransferOrderItems.this.transferOrderID +
                    " and    TransferOrderItemID = " + transferOrderItemID;

                DatabaseManager.executeUpdate("db_statement", delete);
            }
        }
    }
    catch (SQLException ex) {
        // The SQL state and vendor error code are folded into the message of a plain Exception.
        // Other exceptions are rethrown unchanged.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
                    "] Database error code:" + ex.getErrorCode());
    }
    catch (Exception ex) {
      throw ex;
    }
  }

}


/**
 * Combo box editor that edits through the auto-complete text field of a TextFieldList.
 */
class AutoCompleteComboBoxEditor implements ComboBoxEditor {
  private TextFieldList list;
  private JComboBox cb;

  AutoCompleteComboBoxEditor(TextFieldList lst, JComboBox chkbox) {
    list = lst;
    cb = chkbox;
      list.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {

        }

      });
  }

 public Component getEditorComponent() {
    return list.getAutoCompleteField();
  }

  public void addActionListener(ActionListener l) {
    list.getAutoCompleteField().addActionListener(l);
  }

  public void addKeyListener(KeyListener l) {
    list.getAutoCompleteField().addKeyListener(l);
  }

  public void removeActionListener(ActionListener l) {
  }

  public void selectAll() {
  }

  /**
   * The item must be a String, otherwise this throws ClassCastException.
   */
  public void setItem(Object item) {
    list.getAutoCompleteField().setText((String)item);
  }

  public Object getItem() {
    return list.getAutoCompleteField().getText();
  }

  public Font getFont() {
    return list.getAutoCompleteField().getFont();
  }

  public void setFont(Font f) {
    list.getAutoCompleteField().setFont(f);
  }
}

}
