package com.welrira.axiom;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

class SalesOrderItems extends JPanel{

	private static JFrame parentFrame;
	private long salesOrderID, warehouseID, customerID;

	private JLabel navigateLabel = new JLabel();

	private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00",
			'.',
			',',
			'-',
			true,
			"",
			false,
			false);

	/**
	* Table model for the items of a sales order.
	*/
	class SalesOrderItemModel
	extends AbstractTableModel{

		String query;
		ResultSet resultSet;

		/**
		 * rows and keys are parallel: index i in each describes the same item. rows holds the 16
		 * displayed values and keys holds 10 hidden values. Every insert and removal must touch
		 * both.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>(), keys = new Vector<Vector<Object>>();
		/**
		 * Holds row indexes rather than rows, so entries must be shifted whenever a row is
		 * inserted or removed above them.
		 */
		Vector<Integer> modifiedRows = new Vector<Integer>();

		/**
		* Indicates the first row of the next set of rows to be loaded
		*/
		int lastRecordSetRow = 0, numCurrentSetRows = 0, numRecordSetRows = 500;

		/**
		* Indicates the end of the filtered set of records
		*/
		boolean endOfRecords = false;

		/**
		* Fill the Vector with the next numRecordSetRows rows from the
		* current ResultSet.
		*/
		private void loadRecordSet() throws Exception{

			// If the currency symbol cannot be read, the format keeps its previous symbol.
			try{

				amountFormat.setCurrencySymbol(getCurrencySymbol());

			}catch(Exception e){}

			// These fields are reused for every row purely as formatters. Only their text is
			// stored, so reuse cannot leak values between rows.
			LightDateField bestBeforeDate = new LightDateField();
			bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
											Params.dateDBFormat);

			LightAmountField unitCost = new LightAmountField();
			unitCost.setAmountFormat(amountFormat);

			LightAmountField unitPrice = new LightAmountField();
			unitPrice.setAmountFormat(amountFormat);

			LightAmountField unitProductDuty = new LightAmountField();
			unitProductDuty.setAmountFormat(amountFormat);

			LightAmountField unitDuty = new LightAmountField();
			unitDuty.setAmountFormat(amountFormat);

			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();

			LightAmountField totalCost = new LightAmountField();
			totalCost.setAmountFormat(amountFormat);

			LightAmountField totalPrice = new LightAmountField();
			totalPrice.setAmountFormat(amountFormat);

			LightAmountField totalProductDuty = new LightAmountField();
			totalProductDuty.setAmountFormat(amountFormat);

			LightAmountField totalDuty = new LightAmountField();
			totalDuty.setAmountFormat(amountFormat);

			LightAmountField totalNetOfDuty = new LightAmountField();
			totalNetOfDuty.setAmountFormat(amountFormat);

			LightNumberField casesRemaining = new LightNumberField();
			LightAmountField casesReLanded = new LightAmountField();
			LightAmountField netCasesOrdered = new LightAmountField();

			int  itemID, totalBottlesReLanded, itemBottlesPerCase, netTotalBottlesOrdered;
			float reLandedDutyAmount;
			long stockItemID, productID;
			String productCode, productName, rotationNumber;

			// Counts rows in this batch only. lastRecordSetRow keeps growing across batches.
			numCurrentSetRows = 0;

			/*
			* append numRecordSetRows rows from the ResultSet to fill the rows Vector
			*/
			for(int row=0; row<numRecordSetRows; row++){

				// Running out of rows ends loading for good. A batch can therefore hold fewer than
				// numRecordSetRows rows, or none.
				if(!resultSet.next()){

					//last row
					endOfRecords = true;
					break;
				}
				//itemID, ProductID, StockItemID, ProductCode,
				//ProductName, BottlesPerCase, RotationNumber, BestBeforeDate,
				//CasesOrdered, BottlesOrdered, UnitCost, UnitPrice, UnitProductDuty, UnitDuty,
				//TotalCost, TotalPrice, TotalProductDuty, TotalDuty, NetOfDuty, CasesRemaining
				itemID = resultSet.getInt(1);
				productID = resultSet.getLong(2);
				stockItemID = resultSet.getLong(3);
				productCode = resultSet.getString(4);
				productName = resultSet.getString(5);
				itemBottlesPerCase = resultSet.getInt(6);
				rotationNumber = resultSet.getString(7);

				bestBeforeDate.setDate(resultSet.getDate(8));

				casesOrdered.setNumber(resultSet.getInt(9));
				bottlesOrdered.setNumber(resultSet.getInt(10));

				unitCost.setAmount(resultSet.getDouble(11));
				unitPrice.setAmount(resultSet.getDouble(12));
				unitProductDuty.setAmount(resultSet.getDouble(13));
				unitDuty.setAmount(resultSet.getDouble(14));

				totalCost.setAmount(resultSet.getDouble(15));
				totalPrice.setAmount(resultSet.getDouble(16));
				totalProductDuty.setAmount(resultSet.getDouble(17));
				totalDuty.setAmount(resultSet.getDouble(18));
				totalNetOfDuty.setAmount(resultSet.getDouble(19));

				casesRemaining.setNumber(resultSet.getInt(20));

				//Reland
				totalBottlesReLanded = resultSet.getInt(21);
				netTotalBottlesOrdered = resultSet.getInt(22);
				reLandedDutyAmount = resultSet.getInt(23);

				// Null values stay null. Only non-null text is trimmed.
				if(productCode !=null) productCode = productCode.trim();
				if(productName !=null) productName = productName.trim();
				if(rotationNumber !=null) rotationNumber = rotationNumber.trim();

				// Float division, so a zero bottles-per-case gives Infinity or NaN rather than
				// throwing. For example, 30 bottles at 12 per case shows 2.5 cases.
				casesReLanded.setAmount((float)totalBottlesReLanded / itemBottlesPerCase);
				netCasesOrdered.setAmount((float)netTotalBottlesOrdered / itemBottlesPerCase);


				Vector<Object> newRow = new Vector<Object>();
				newRow.addElement(productCode);
				newRow.addElement(productName);
				newRow.addElement(rotationNumber);
				newRow.addElement(bestBeforeDate.getText());
				newRow.addElement(casesOrdered.getText());
				newRow.addElement(bottlesOrdered.getText());
				newRow.addElement(unitPrice.getText());
				newRow.addElement(unitProductDuty.getText());
				newRow.addElement(unitDuty.getText());
				newRow.addElement(totalPrice.getText());
				newRow.addElement(totalProductDuty.getText());
				newRow.addElement(totalDuty.getText());
				newRow.addElement(totalNetOfDuty.getText());
				newRow.addElement(casesRemaining.getText());
				newRow.addElement(casesReLanded.getText());
				newRow.addElement(netCasesOrdered.getText());

				rows.addElement(newRow);


				Vector<Object> newKey = new Vector<Object>();
				// Key slot order matters. deleteRow casts slot 0 to Integer and slots 1 and 2 to
				// Long.
				newKey.addElement(new Integer(itemID));
				newKey.addElement(new Long(productID));
				newKey.addElement(new Long(stockItemID));
				newKey.addElement(new Integer(totalBottlesReLanded));
				newKey.addElement(new Float(reLandedDutyAmount));
				newKey.addElement(unitCost.getText());
				newKey.addElement(unitPrice.getText());
				newKey.addElement(totalCost.getText());
				newKey.addElement(totalPrice.getText());
				newKey.addElement(new Integer(netTotalBottlesOrdered));

				keys.addElement(newKey);


				numCurrentSetRows++;
				lastRecordSetRow++;
			}

			try{
				this.fireTableChanged(null);
			}catch(Exception e){}

			navigateLabel.setText("Records "+getFirstRecordSetRow()+
								" to "+getLastRecordSetRow() + " [of "+getNumRecordSetRows()+"]");
		}

		/**
		* Clear all the rows in the Vector
		*/
		public void clear(){

			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			try{
				this.fireTableChanged(null);
			}catch(Exception e){}
		}

		public void addRow(int rowId){

			int row;

			// Indexes at or after the insert point move up by one so they still name the same rows
			// once the new row is inserted.
			for(int i=0; i<modifiedRows.size(); i++){
				row = ((Integer)modifiedRows.elementAt(i)).intValue();
				if(row>=rowId){
					/**
					* Increment modified row id
					*/
					modifiedRows.setElementAt(new Integer(row+1), i);
				}
			}

			// One null for each of the 16 display columns filled in loadRecordSet.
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
			rows.insertElementAt(newRow, rowId);

			// One null for each of the 10 key slots.
			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			keys.insertElementAt(newKey, rowId);

			// The new row counts as modified. The check prevents a duplicate entry.
			if(modifiedRows.indexOf(new Integer(rowId))<0){
				modifiedRows.addElement(new Integer(rowId));
			}
			try{
				this.fireTableChanged(null);
			}catch(Exception e){}
		}

		public void deleteRow(int rowId) throws Exception{

			try{
				// Only rows for which checkDBRow is true touch the database. Other rows are just
				// dropped from the vectors below.
				if(checkDBRow(rowId)){

					int itemID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
					long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
					long stockItemID = ((Long)getKeyValueAt(rowId, 2)).longValue();

					LightNumberField casesOrdered = new LightNumberField(),
							bottlesOrdered = new LightNumberField();

					String query = " select CasesOrdered,\t"+
									"     BottlesOrdered "+
									"from   tblSalesOrderItem "+
									"where  SalesOrderID = "+salesOrderID+
									" and    ItemID = "+itemID;

					// Quantities are read before the delete because the stock and allocation
					// updates below reverse them using negated values.
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

					if(resultSet.next()){
						casesOrdered.setNumber(resultSet.getInt(1));
						bottlesOrdered.setNumber(resultSet.getInt(2));
					}
					resultSet.close();

					/**
					* Record exists. Delete it.
					*/
					String delete = " delete from tblSalesOrderItem "+
									"where  SalesOrderID = "+salesOrderID+
									" and    ItemID = "+itemID;

					DatabaseManager.executeUpdate("db_statement", delete);

					/**
					* Update stock
					*/
					updateStock(parentFrame, stockItemID, productID, salesOrderID,
								itemID, casesOrdered.getNumber() * -1,
								bottlesOrdered.getNumber() * -1,
								"Sales order item deleted");

					/**
					* Update allocation cases taken
					*/
					updateAllocationCasesTaken(warehouseID, customerID,
												productID, getOrderPlacedDate(),
												casesOrdered.getNumber() * -1,
												bottlesOrdered.getNumber() * -1);

				}
			}catch(SQLException ex){
				// A database failure leaves rows, keys and modifiedRows unchanged, because the
				// removals below are never reached.
				throw new Exception(ex.getMessage()+
						" ["+ex.getSQLState()+"] Database error code:"+
						ex.getErrorCode());
			}catch(Exception e){
				throw e;
			}

			// Removes by value: the argument is an Integer object, so remove(Object) is used
			// rather than remove(int), which would remove by position.
			if(modifiedRows.indexOf(new Integer(rowId))>=0){
				modifiedRows.remove(new Integer(rowId));
			}

			/**
			* Decrement modified row ids above rowId
			*/
			int row;

			// Indexes after the removed row move down by one to match the removal below.
			for(int i=0; i<modifiedRows.size(); i++){
				row = ((Integer)modifiedRows.elementAt(i)).intValue();
				if(row>rowId){
					modifiedRows.setElementAt(new Integer(row-1), i);
				}
			}

			// Removed from both vectors together to keep them aligned.
			rows.removeElementAt(rowId);

			keys.removeElementAt(rowId);


			fireTableRowsDeleted(rowId, rowId);

			/**After deleting a row, update total amounts
			*/
			calculateTotalAmounts();
		}

	}//end SalesOrderItemModel
}
