package com.welrira.axiom;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

class TransferOrderItems extends JPanel {
	
	private JFrame parentFrame;	
	private long transferOrderID,warehouseID;
	private TransferOrderItemModel transferOrderItemModel = new TransferOrderItemModel();
	private JLabel navigateLabel = new JLabel();
	private int sortColumn = 0;
	private String sortDirection = "asc";
		
	public void checkBackOrderItems() throws Exception {
		transferOrderItemModel.checkBackOrderItems();
	}

	public boolean checkProducts() throws Exception {
		return transferOrderItemModel.checkProducts();
	}
	
class TransferOrderItemModel extends AbstractTableModel {
		
		String query;
		String countQuery;
		
		ResultSet resultSet;		

		String[] columnNames = {
			"<html><div align=center><small>Product<br>Code</small></div></html>",
			"<html><div align=center><small>Name</small></div></html>",
			"<html><div align=center><small>Old Rotation</small></div></html>",
			"<html><div align=center><small>Best Before</small></div></html>",
			"<html><div align=center><small>Cases<br>Requested</small></div></html>",
			"<html><div align=center><small>Bottles<br>Requested</small></div></html>", 
			"<html><div align=center><small>Reason</small></div></html>",
			"<html><div align=center><small>New Product<br>Code</small></div></html>",
			"<html><div align=center><small>New Product<br>Name</small></div></html>",
			"<html><div align=center><small>New Rotation</small></div></html>",
			"<html><div align=center><small>Cases<br>Transferred</small></div></html>", 
			"<html><div align=center><small>Bottles<br>Transferred</small></div></html>", 
			"<html><div align=center><small>RH&D</small></div></html>", 			
			"<html><div align=center><small>UB Case<br>Price</small></div></html>",
			"<html><div align=center><small>Case Duty</small></div></html>",
			"<html><div align=center><small>Duty<br>Element</small></div></html>",
			"<html><div align=center><small>Misc<br>Cost</small></div></html>",
			"<html><div align=center><small>Duty<br>Paid</small></div></html>"
		};

		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		Vector<Integer> modifiedRows = new Vector<Integer>();
		
		boolean endOfRecords = false;
		int firstRecordSetRow = 1,lastRecordSetRow = 0;
		int numRecords = 0,numCurrentSetRows = 0,numRecordSetRows = 500;
		
		public TransferOrderItemModel() {
		}

		public void executeQuery() throws Exception {
	
			query = " select tblTransferOrderItem.ItemID," +
					"\t tblTransferOrderItem.ProductID," +
					"\t tblTransferOrderItem.NewProductID," +
					"\t tblTransferOrderItem.OldStockItemID," +
					"\t tblTransferOrderItem.StockItemID," +
					"\t tblProduct.ProductCode," +
					"\t tblProduct.ProductName," +
					"\t tblStockItem.RotationNumber," +
					"\t tblStockItem.BestBeforeDate," +
					"\t tblTransferOrderItem.CasesRequested," +
					"\t tblTransferOrderItem.BottlesRequested," +
                    "        tblStockTransferReason.Name," +
					"\t NewProduct.ProductCode," +
					"\t NewProduct.ProductName," +
					"\t tblTransferOrderItem.CasesTransferred," +
					"\t tblTransferOrderItem.BottlesTransferred," +	
					"\t tblTransferOrderItem.UBCasePrice," +
					"\t tblTransferOrderItem.CaseDuty," +
					"\t tblTransferOrderItem.DutyElement," +
					"\t tblTransferOrderItem.MiscCost," +
					"\t tblTransferOrderItem.DutyPaid" +
					     " from" +
					"   (((tblTransferOrderItem left join" +
					" tblProduct on" +
					"\t tblProduct.ID = tblTransferOrderItem.ProductID) left join" +
					" tblStockTransferReason on" +
                    "     tblStockTransferReason.ID = tblTransferOrderItem.TransferReasonID) left join" +
					" tblProduct as NewProduct on" +
					"\t NewProduct.ID = tblTransferOrderItem.NewProductID) left join" +
					" tblStockItem on" +
					"\t tblStockItem.ID = tblTransferOrderItem.OldStockItemID" +
					" where" +
					"\t tblTransferOrderItem.TransferOrderID = " + transferOrderID;
						
			// Must keep the same joins and where clause as query, or the record count will not
			// match the rows paged through.
			countQuery = " select count(*) from" +
					"   (((tblTransferOrderItem left join" +
					" tblProduct on" +
                    "     tblProduct.ID = tblTransferOrderItem.ProductID) left join" +
					" tblStockTransferReason on" +
                    "     tblStockTransferReason.ID = tblTransferOrderItem.TransferReasonID) left join" +
					" tblProduct as NewProduct on" +
					"     NewProduct.ID = tblTransferOrderItem.NewProductID) left join" +
					" tblStockItem on" +
					"     tblStockItem.ID = tblTransferOrderItem.OldStockItemID" +
					" where" +
					"  tblTransferOrderItem.TransferOrderID = " + transferOrderID;

			// sortDirection goes straight into the SQL, so it must hold "asc" or "desc".
			if (sortColumn == 0) query += " order by tblProduct.ProductCode " + sortDirection;
			if (sortColumn == 1) query += " order by tblProduct.ProductName " + sortDirection;
			if (sortColumn == 2) query += " order by tblStockItem.RotationNumber " + sortDirection;
			if (sortColumn == 3) query += " order by tblStockItem.BestBeforeDate " + sortDirection;
			if (sortColumn == 4) query += " order by tblTransferOrderItem.CasesRequested " + sortDirection;
			if (sortColumn == 5) query += " order by tblTransferOrderItem.BottlesRequested " + sortDirection;
			if (sortColumn == 6) query += " order by tblStockTransferReason.Name " + sortDirection;
			if (sortColumn == 7) query += " order by NewProduct.ProductCode " + sortDirection;
			if (sortColumn == 8) query += " order by NewProduct.ProductName " + sortDirection;
			// Columns 9 and 12 have no sort clause. Any other sortColumn with no case here leaves
			// the query unsorted.
			if (sortColumn == 10) query += " order by tblTransferOrderItem.CasesTransferred " + sortDirection;
			if (sortColumn == 11) query += " order by tblTransferOrderItem.BottlesTransferred " + sortDirection;
			if (sortColumn == 13) query += " order by tblTransferOrderItem.UBCasePrice " + sortDirection;
			if (sortColumn == 14) query += " order by tblTransferOrderItem.CaseDuty " + sortDirection;
			if (sortColumn == 15) query += " order by tblTransferOrderItem.DutyElement " + sortDirection;
			if (sortColumn == 16) query += " order by tblTransferOrderItem.MiscCost " + sortDirection;
			if (sortColumn == 17) query += " order by tblTransferOrderItem.DutyPaid " + sortDirection;

			try {
				
				// A failed count is only shown in a dialog. The rows still load, and numRecords
				// keeps its old value.
				getNumRecords();
				
			} catch(Exception ex) {
					
				JOptionPane.showMessageDialog(
					parentFrame,
					ex.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);		
			}
								
			// Resets paging to the first set. Without this, nextRecordSet would skip past rows
			// left over from the previous query or sort.
			firstRecordSetRow = 1;
			lastRecordSetRow = 0;
			endOfRecords = false;

			try {

				nextRecordSet();
				
			} catch(Exception e) {
				
				throw e;
			}				
		}
		
		public void getNumRecords() throws Exception {
			
            try {
							
				resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
			
                if (resultSet.next()) 
					numRecords = resultSet.getInt(1);

                resultSet.close();
						
            } catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
		}

		public void nextRecordSet() throws Exception {
			
			if (endOfRecords == true) return;			
	
			// Changing page drops the current rows and their pending edits in modifiedRows.
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
		
			try {
			
				resultSet = DatabaseManager.executeQuery("db_statement",query);
				
			} catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		
			if (lastRecordSetRow > 0) {
								
				// The loop counter is firstRecordSetRow itself, so skipping past the rows already
				// shown leaves it on the first row of the new set. After rows 1 to 500, it skips
				// 500 rows and ends at 501.
				for(firstRecordSetRow=1;firstRecordSetRow<=lastRecordSetRow;firstRecordSetRow++) resultSet.next();
			}

			try {

				loadRecordSet();
		
			} catch(Exception e) {
				
				throw e;
			}

			resultSet.close();
		}

		public void previousRecordSet() throws Exception {
		
			// Already at the first set, so the current rows are kept.
			if (firstRecordSetRow == 1) return;		
		
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
		
			try {
			
				resultSet = DatabaseManager.executeQuery("db_statement",query);
				
			} catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		
			if (firstRecordSetRow > 1) {
		
				endOfRecords = false;
			
				// Skips to the start of the previous set. lastRecordSetRow drops by the current
				// set's size plus one full set. If rows 1001 to 1200 are shown (200 rows), it
				// skips 1200-700=500 rows, so firstRecordSetRow ends at 501 and lastRecordSetRow
				// at 500. From rows 501 to 1000 it skips 0 rows and goes back to row 1.
				for(firstRecordSetRow=1;firstRecordSetRow<=(lastRecordSetRow-(numCurrentSetRows+numRecordSetRows));
					firstRecordSetRow++) {
					
					resultSet.next();
				}

				lastRecordSetRow -= (numCurrentSetRows+numRecordSetRows);
			}

			try {

				loadRecordSet();
		
			} catch(Exception e) {
				
				throw e;
			}
			
			resultSet.close();
		}

		private void loadRecordSet() throws Exception {
			
			LightDateField bestBeforeDate = new LightDateField();
			
			bestBeforeDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
			
			LightNumberField casesRequested = new LightNumberField();
			LightNumberField bottlesRequested = new LightNumberField();
			
			LightNumberField casesTransferred = new LightNumberField();
			LightNumberField bottlesTransferred = new LightNumberField();
			
			LightAmountField ubCasePrice = new LightAmountField();
			LightAmountField RHAndDCost = new LightAmountField();
			LightAmountField caseDuty = new LightAmountField();
			LightAmountField dutyElement = new LightAmountField();
			LightAmountField miscCost = new LightAmountField();

			ubCasePrice.setAmountFormat(Params.amountFormat);
			RHAndDCost.setAmountFormat(Params.amountFormat);
			caseDuty.setAmountFormat(Params.amountFormat);
			dutyElement.setAmountFormat(Params.amountFormat);
			miscCost.setAmountFormat(Params.amountFormat);
		
			numCurrentSetRows = 0;
			
			for (int row=0;row<numRecordSetRows;row++) {
			
				if (resultSet.next() == false) {
					
					// Set only when fewer than numRecordSetRows rows remain. If exactly 500 rows
					// remain, the flag stays false and the next call loads an empty set.
					endOfRecords = true;
					
					break;
				}

				// Column numbers follow the select list in executeQuery. Reordering that list
				// means renumbering every getter here.
				int itemID = resultSet.getInt(1);				
				// getLong returns 0 for SQL NULL, so a key of 0 means there is no such product or
				// stock item. deleteRow tests for that.
				long productID = resultSet.getLong(2);				
				long newProductID = resultSet.getLong(3);				
				long oldStockItemID = resultSet.getLong(4);				
				long stockItemID = resultSet.getLong(5);								
				String productCode = resultSet.getString(6);
				String productName = resultSet.getString(7);
				String oldRotationNumber = resultSet.getString(8);
				bestBeforeDate.setDate(resultSet.getDate(9));
				casesRequested.setNumber(resultSet.getInt(10));
				bottlesRequested.setNumber(resultSet.getInt(11));
				String transferReason = resultSet.getString(12);
				String newProductCode = resultSet.getString(13);
				String newProductName = resultSet.getString(14);
				casesTransferred.setNumber(resultSet.getInt(15));
				bottlesTransferred.setNumber(resultSet.getInt(16));
				ubCasePrice.setAmount(resultSet.getFloat(17));
				caseDuty.setAmount(resultSet.getFloat(18));
				dutyElement.setAmount(resultSet.getFloat(19));
				miscCost.setAmount(resultSet.getFloat(20));
				String dutyPaidStr = resultSet.getString(21);
				
				String rotationNumber = "";
				RHAndDCost.setAmount(0.0);
				
				String query2 = " select RotationNumber," +
								"\t     RHAndDCost" +
								" from" +
								"   tblStockItem" +
								" where" +
								"  ID = " + stockItemID;
								
				// The outer resultSet is still being read, so this lookup runs under a different
				// statement name.
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				
				if (resultSet2.next()) {
					
					// New Rotation and RH&D come from the StockItemID stock item, not the joined
					// OldStockItemID one. That is why columns 9 and 12 have no order by in
					// executeQuery.
					rotationNumber = resultSet2.getString(1);
					RHAndDCost.setAmount(resultSet2.getDouble(2));
				}
				
				resultSet2.close();

				boolean dutyPaid = false;
				// Only "T" counts as duty paid. Null or any other value gives false.
				if ((dutyPaidStr != null) && dutyPaidStr.equals("T")) dutyPaid = true;				

				if (productCode != null) productCode = productCode.trim();
				if (productName != null) productName = productName.trim();
				if (oldRotationNumber != null) oldRotationNumber = oldRotationNumber.trim();
				if (rotationNumber != null) rotationNumber = rotationNumber.trim();
				if (transferReason != null) transferReason = transferReason.trim();
				if (newProductCode != null) newProductCode = newProductCode.trim();
				if (newProductName != null) newProductName = newProductName.trim();
							
				Vector<Object> newRow = new Vector<Object>();

				newRow.addElement(productCode);
				newRow.addElement(productName);
				newRow.addElement(oldRotationNumber);
				newRow.addElement(bestBeforeDate.getText());	
				newRow.addElement(casesRequested.getText());
				newRow.addElement(bottlesRequested.getText());	
				newRow.addElement(transferReason);
				newRow.addElement(newProductCode);
				newRow.addElement(newProductName);
				newRow.addElement(rotationNumber);
				newRow.addElement(casesTransferred.getText());
				newRow.addElement(bottlesTransferred.getText());
				newRow.addElement(RHAndDCost.getText());
				newRow.addElement(ubCasePrice.getText());
				newRow.addElement(caseDuty.getText());
				newRow.addElement(dutyElement.getText());
				newRow.addElement(miscCost.getText());
				newRow.addElement(new Boolean(dutyPaid));
				
				rows.addElement(newRow);

				Vector<Object> newKey = new Vector<Object>();
				
				newKey.addElement(new Integer(itemID));
				newKey.addElement(new Long(productID));
				newKey.addElement(new Long(newProductID));
				newKey.addElement(new Long(oldStockItemID));
				newKey.addElement(new Long(stockItemID));
	
				keys.addElement(newKey);
				
				numCurrentSetRows++;
				// lastRecordSetRow counts every row loaded so far and is the only record of the
				// position. nextRecordSet and previousRecordSet rebuild their skip counts from it.
				lastRecordSetRow++;
			}

			try {
							
				fireTableChanged(null);
		
			} catch(Exception e) {
				
			}

			navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + 
				" [of " + getNumRecordSetRows() + "]");			
		}

		public void clear() {
		
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
		
			try {
			
				fireTableChanged(null);
		
			} catch(Exception e) {
				
			}		
		}

		/**
		 * Inserts a blank row at rowId: 17 null cells plus a false duty-paid flag, and an all-null
		 * key. The row is marked modified.
		 */
		public void addRow(int rowId) {

			// check each modified row. If modified row is after rowId
			// then increase it's position by one(new row inserted)
		
			for(int i=0;i<modifiedRows.size();i++) {
			
				int row = modifiedRows.elementAt(i).intValue(); 
			
				// Saved positions at or after rowId move down one place to make room for the
				// inserted row.
				if (row >= rowId) modifiedRows.setElementAt(new Integer(row+1),i);
			}
		
			Vector<Object> newRow = new Vector<Object>();
			
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(new Boolean(false));
		
			rows.insertElementAt(newRow,rowId);
	
			Vector<Object> newKey = new Vector<Object>();
				
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
	
			keys.insertElementAt(newKey,rowId);
				
			if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));
		
			try {
			
				fireTableChanged(null);
		
			} catch(Exception e) {
				
			}
		}

		/**
		 * Only rows that checkDBRow accepts touch the database. Stock movements are reversed
		 * before the item row is deleted. A failure rethrows before the row leaves the table.
		 */
		public void deleteRow(int rowId) throws Exception {
		
			try {

				if (checkDBRow(rowId)) {

					int itemID = ((Integer)getKeyValueAt(rowId,0)).intValue();
					long productID = ((Long)getKeyValueAt(rowId,1)).longValue();
					// Falls back to the original product when no new product is set (key null or
					// 0).
					long newProductID = productID;

					if (getKeyValueAt(rowId,2) != null) {

						long ID = ((Long)getKeyValueAt(rowId,2)).longValue();

						if (ID != 0) newProductID = ID;
					}

					LightNumberField casesRequested = new LightNumberField();
					LightNumberField bottlesRequested = new LightNumberField();
					LightNumberField casesTransferred = new LightNumberField();
					LightNumberField bottlesTransferred = new LightNumberField();

					// This local query and resultSet hide the fields of the same name, so the
					// paging query is unaffected.
					String query = " select CasesRequested," + 
								"        BottlesRequested,"+ 
								"        CasesTransferred," +
								"\t     BottlesTransferred" +
								" from" + 
								"   tblTransferOrderItem" +
								" where" +
								"  TransferOrderID = " + transferOrderID + " and" + 
								"    ItemID = " + itemID;

					ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);

					if (resultSet.next() == true) {

						casesRequested.setNumber(resultSet.getInt(1));
						bottlesRequested.setNumber(resultSet.getInt(2));
						casesTransferred.setNumber(resultSet.getInt(3));
						bottlesTransferred.setNumber(resultSet.getInt(4));
					}

					resultSet.close();

					if ((getKeyValueAt(rowId,3) != null) && (((Long)getKeyValueAt(rowId,3)).longValue() != 0)) {

						long oldStockItemID = ((Long)getKeyValueAt(rowId,3)).longValue();

						// The old stock item gets the requested quantities negated. The allocation
						// gets the transferred quantities negated.
						updateStock(oldStockItemID,productID,transferOrderID,itemID,
							casesRequested.getNumber()*-1,bottlesRequested.getNumber()*-1,"Transfer order item deleted");

						updateAllocationCasesTaken(warehouseID,productID,getOrderPlacedDate(),
							casesTransferred.getNumber()*-1,bottlesTransferred.getNumber()*-1);
					}

					if ((getKeyValueAt(rowId,4) != null) && ((Long)getKeyValueAt(rowId,4)).longValue() != 0) {

						long stockItemID = ((Long)getKeyValueAt(rowId,4)).longValue();

						// The new stock item gets the transferred quantities with their sign
						// unchanged.
						updateStock(stockItemID,newProductID,transferOrderID,itemID,
							casesTransferred.getNumber(),bottlesTransferred.getNumber(),"Transfer order item deleted");
					}

					String delete = " delete from" + 
									" tblTransferOrderItem" +
									" where" +
									"  TransferOrderID = " + transferOrderID + " and" + 
									"    ItemID = " + itemID;

					DatabaseManager.executeUpdate("db_statement",delete);
				}

			} catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch(Exception e) {

				throw e;
			}

			// The deleted row is removed from modifiedRows before the others shift up. Shifting
			// first would move the row after rowId onto rowId and then drop it.
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {

				modifiedRows.remove(new Integer(rowId));
			}

			// check each modified row. If modified row is after rowId
			// then decrease it's position by one(row deleted)
		
			for(int i=0;i<modifiedRows.size();i++) {
		
				int row = modifiedRows.elementAt(i).intValue(); 
		
				if (row > rowId) modifiedRows.setElementAt(new Integer(row-1),i);
			}
		
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			
			fireTableRowsDeleted(rowId,rowId);

			// Totals are recomputed after the row leaves rows, so they no longer include it.
			setTransportCost(getTransportCost());
			setTotalDuty(getTotalDuty());
			setTotalMiscCost(getTotalMiscCost());
		}
	}
}
