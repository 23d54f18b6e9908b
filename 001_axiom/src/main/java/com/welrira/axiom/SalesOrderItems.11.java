package com.welrira.axiom;

import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.awt.Color;
import java.awt.Component;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

class SalesOrderItems extends JPanel
{
	private long salesOrderID;

	/**
	 * Table model. rows holds the shown cell values and keys holds the hidden IDs. Both run in
	 * parallel, one entry per table row, so any insert or remove must touch both.
	 */
	class SalesOrderItemModel extends AbstractTableModel
	{
		String query;
		ResultSet resultSet;
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		Vector<Integer> modifiedRows = new Vector<Integer>();

		//-----------------------------------------------------------------------
		private void calculateNetCasesOrdered(int rowId) throws Exception
		{
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			try
			{
				// An empty or unparsable entry is ignored, leaving the field at its initial
				// number.
				casesOrdered.setNumber((String)getValueAt(rowId, 4));
			}
			catch(Exception ex)
			{
			}
			try
			{
				bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
			}
			catch(Exception ex)
			{
			}

			int totalBottlesReLanded = 0;
			if (getKeyValueAt(rowId, 3) != null)
			{
				// Key column 3 holds bottles re-landed. A null there counts as 0.
				totalBottlesReLanded = ((Integer)getKeyValueAt(rowId, 3)).intValue();
			}
			// Key columns: 0 item ID (Integer), 1 product ID (Long), 2 stock item ID (Long), 3
			// bottles re-landed (Integer).
			long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
			int bottlesPerCase = 0;
			String query = " select BottlesPerCase";
			query += " from   tblProduct";
			query += " where  ID = " + productID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
				{
					bottlesPerCase = resultSet.getInt(1);
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				// The SQLException becomes a plain Exception whose message carries the SQL state
				// and the vendor error code.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			int totalBottlesOrdered = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();
			int netTotalBottlesOrdered = totalBottlesOrdered - totalBottlesReLanded;
			LightAmountField netCasesOrdered = new LightAmountField();
			// Net cases as a fraction. With 3 cases, 4 bottles, 12 per case and 6 re-landed: 40 -
			// 6 = 34 bottles, and 34 / 12 = 2.83 cases.
			netCasesOrdered.setAmount((float)netTotalBottlesOrdered / (float)bottlesPerCase);
			// Key column 9 keeps the net bottle count. Column 15 shows only the formatted cases.
			setKeyValueAt(new Integer(netTotalBottlesOrdered), rowId, 9);
			setValueAt(netCasesOrdered.getText(), rowId, 15);
		}

		//-----------------------------------------------------------------------
		public void setKeyValueAt(Object value, int row, int column)
		{
			// Writes a hidden key value. The row must already exist in keys.
			Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		//-----------------------------------------------------------------------
		public boolean modified()
		{
			// The order counts as modified once any row index has been recorded.
			if (modifiedRows.isEmpty()) return false;
			else return true;
		}

		//-----------------------------------------------------------------------
		public float getTotalNumberOfCases() throws Exception
		{
			float totalNumberOfCases = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					casesOrdered.setNumber((String)getValueAt(rowId, 4));
				}
				catch(Exception ex)
				{
				}
				try
				{
					bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
				}
				catch(Exception ex)
				{
				}
				long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				// Rows without a product, ID 0 or less, add nothing to the total.
				if (productID > 0)
				{
					String query = " select BottlesPerCase";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					try
					{
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							int bottlesPerCase = resultSet.getInt(1);
							// Products with no bottles per case are skipped, so the division below
							// never divides by zero.
							if (bottlesPerCase > 0)
							{
								int totalBottles = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();
								// With 2 cases, 6 bottles and 12 per case: 30 bottles, which is
								// 2.5 cases.
								float numberOfCases = (float)totalBottles / (float)bottlesPerCase;
								totalNumberOfCases = totalNumberOfCases + numberOfCases;
							}
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
				}
			}
			return totalNumberOfCases;
		}

		//-----------------------------------------------------------------------
		public float getTotalOrderWeight() throws Exception
		{
			float totalOrderWeight = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					casesOrdered.setNumber((String)getValueAt(rowId, 4));
				}
				catch(Exception ex)
				{
				}
				try
				{
					bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
				}
				catch(Exception ex)
				{
				}
				long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				if (productID > 0)
				{
					String query = " select BottlesPerCase,";
					query += "        TotalFullWeightBottle";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					try
					{
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							int bottlesPerCase = resultSet.getInt(1);
							float bottleWeight = resultSet.getFloat(2);
							if (bottlesPerCase > 0)
							{
								int totalBottles = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();
								// The total is bottles times TotalFullWeightBottle, divided by
								// 1000. For example, 30 bottles at 1250 give 37.5.
								totalOrderWeight = totalOrderWeight + (float)(totalBottles * bottleWeight) / 1000;
							}
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
				}
			}
			return totalOrderWeight;
		}

		//-----------------------------------------------------------------------
		private int getCasesRemaining(int row, int casesOrdered) throws Exception
		{
			int casesRemaining = 0;
			long stockItemID = ((Long)getKeyValueAt(row, 2)).longValue();
			// Only rows accepted by checkDBRow are compared with the saved line.
			if (checkDBRow(row))
			{
				int itemID = ((Integer)getKeyValueAt(row, 0)).intValue();
				String query = " select CasesOrdered,";
				query += "        StockItemID";
				query += " from   tblSalesOrderItem";
				query += " where  SalesOrderID = " + salesOrderID;
				query += " and    ItemID = " + itemID;
				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
					{
						int origCasesOrdered = resultSet.getInt(1);
						long origStockItemID = resultSet.getLong(2);
						// Only the change since the saved line counts against stock, and only when
						// the saved line already had a stock item. With 10 WholeCases, 4 cases
						// saved and 6 now entered, 6 - 4 = 2 are taken and 8 remain.
						if (origStockItemID != 0) casesOrdered = casesOrdered - origCasesOrdered;
					}
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}

			String query = " select WholeCases";
			query += " from   tblStockItem";
			query += " where  ID = " + stockItemID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
				{
					int wholeCases = resultSet.getInt(1);
					// The result can be negative when more is ordered than WholeCases holds. If
					// the stock item row is missing, 0 is returned.
					casesRemaining = wholeCases - casesOrdered;
				}
				resultSet.close();
				return casesRemaining;
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		//-----------------------------------------------------------------------
		public void checkBackOrderItems() throws Exception
		{
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				long stockItemID = ((Long)getKeyValueAt(rowId, 2)).longValue();
				if (stockItemID == 0)
				{
					// The first row still on stock item 0 stops the whole check.
					throw new Exception("One or more sales order item has not been assigned to a stock item");
				}
			}
		}

		//-----------------------------------------------------------------------
		public boolean checkProducts() throws Exception
		{
			boolean warnHasBottleNumbers = false;
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				if (productID > 0)
				{
					String query = " select HasBottleNumbers";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					try
					{
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							String hasBottleNumbersStr = resultSet.getString(1);
							boolean hasBottleNumbers = false;
							// The flag is stored as "T". Null or any other value means no bottle
							// numbers.
							if (hasBottleNumbersStr != null && hasBottleNumbersStr.equals("T")) hasBottleNumbers = true;
							if (hasBottleNumbers == true)
							{
								warnHasBottleNumbers = true;
								// Stops at the first product that has bottle numbers.
								return warnHasBottleNumbers;
							}
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
				}
			}
			return warnHasBottleNumbers;
		}

		//-----------------------------------------------------------------------
		public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate) throws Exception
		{
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			String query;
			ResultSet resultSet;

			try
			{

				for (int rowId = 0; rowId < rows.size(); rowId++)
				{
					int salesOrderItemID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
					long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
					try
					{
						casesOrdered.setNumber((String)getValueAt(rowId, 4));
					}
					catch(Exception ex)
					{
					}
					try
					{
						bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
					}
					catch(Exception ex)
					{
					}
					int bottlesPerCase = 0;
					query = " select BottlesPerCase";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
					{
						bottlesPerCase = resultSet.getInt(1);
					}
					resultSet.close();
					int totalBottlesOrdered = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();

					int totalBottlesReLanded = 0;
					if (getKeyValueAt(rowId, 3) != null)
					{
						totalBottlesReLanded = ((Integer)getKeyValueAt(rowId, 3)).intValue();
					}

					// Both invoice number and invoice date are needed to post transactions.
					// invoiceDate must not be null. Otherwise every transaction row of this item,
					// of either sign, is deleted.
					if (invoiceNumber != null && invoiceNumber.equals("") == false && invoiceDate.getText().equals("") == false)
					{
						long transactionID = 0;
						boolean exists = false;
						// The sign is a quoted SQL literal. Each item has at most one row per
						// sign, found by order, item and sign, so a re-save updates that row in
						// place instead of inserting another.
						String numBottlesSign = "'-'";
						query = " select ID";
						query += " from   tblProductTransaction";
						query += " where  SalesOrderID = " + salesOrderID;
						query += " and    SalesOrderItemID = " + salesOrderItemID;
						query += " and    NumBottlesSign = " + numBottlesSign;
						resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							transactionID = resultSet.getLong(1);
							exists = true;
						}
						resultSet.close();

						if (exists == true)
						{
							String saveStatement = " update tblProductTransaction";
							saveStatement += " set    TransactionDate = " + invoiceDate.getDBDate() + ",";
							// NumBottles holds the gross bottles ordered. Re-landed bottles go in
							// a separate '+' row rather than being netted here.
							saveStatement += "        NumBottles = " + totalBottlesOrdered;
							saveStatement += " where  ID = " + transactionID;
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
						else
						{
							transactionID = IDGenerator.getID("tblProductTransaction", "ID");
							String saveStatement = " insert into tblProductTransaction";
							saveStatement += "   (ID,";
							saveStatement += "    ProductID,";
							saveStatement += "    TransactionDate,";
							saveStatement += "    NumBottles,";
							saveStatement += "    NumBottlesSign,";
							saveStatement += "    PurchaseOrderID,";
							saveStatement += "    PurchaseOrderItemID,";
							saveStatement += "    SalesOrderID,";
							saveStatement += "    SalesOrderItemID,";
							saveStatement += "    TransferOrderID,";
							saveStatement += "    TransferOrderItemID)";
							saveStatement += " values (";
							saveStatement += transactionID + ",";
							saveStatement += productID + ",";
							saveStatement += invoiceDate.getDBDate() + ",";
							saveStatement += totalBottlesOrdered + ",";
							saveStatement += numBottlesSign + ",";
							// A 0 purchase or transfer order ID marks the row as coming from
							// neither.
							saveStatement += 0 + ",";
							saveStatement += 0 + ",";
							saveStatement += salesOrderID + ",";
							saveStatement += salesOrderItemID + ",";
							saveStatement += 0 + ",";
							saveStatement += 0 + ")";
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}

						// A '+' row is written only when some bottles were re-landed.
						if (totalBottlesReLanded != 0)
						{
							transactionID = 0;
							exists = false;
							numBottlesSign = "'+'";
							query = " select ID";
							query += " from   tblProductTransaction";
							query += " where  SalesOrderID = " + salesOrderID;
							query += " and    SalesOrderItemID = " + salesOrderItemID;
							query += " and    NumBottlesSign = " + numBottlesSign;
							resultSet = DatabaseManager.executeQuery("db_statement", query);
							if (resultSet.next())
							{
								transactionID = resultSet.getLong(1);
								exists = true;
							}
							resultSet.close();

							if (exists == true)
							{
								String saveStatement = " update tblProductTransaction";
								saveStatement += " set    TransactionDate = " + invoiceDate.getDBDate() + ",";
								saveStatement += "        NumBottles = " + totalBottlesReLanded;
								saveStatement += " where  ID = " + transactionID;
								DatabaseManager.executeUpdate("db_statement", saveStatement);
							}
							else
							{
								transactionID = IDGenerator.getID("tblProductTransaction", "ID");
								String saveStatement = " insert into tblProductTransaction";
								saveStatement += "   (ID,";
								saveStatement += "    ProductID,";
								saveStatement += "    TransactionDate,";
								saveStatement += "    NumBottles,";
								saveStatement += "    NumBottlesSign,";
								saveStatement += "    PurchaseOrderID,";
								saveStatement += "    PurchaseOrderItemID,";
								saveStatement += "    SalesOrderID,";
								saveStatement += "    SalesOrderItemID,";
								saveStatement += "    TransferOrderID,";
								saveStatement += "    TransferOrderItemID)";
								saveStatement += " values (";
								saveStatement += transactionID + ",";
								saveStatement += productID + ",";
								saveStatement += invoiceDate.getDBDate() + ",";
								saveStatement += totalBottlesReLanded + ",";
								saveStatement += numBottlesSign + ",";
								saveStatement += 0 + ",";
								saveStatement += 0 + ",";
								saveStatement += salesOrderID + ",";
								saveStatement += salesOrderItemID + ",";
								saveStatement += 0 + ",";
								saveStatement += 0 + ")";
								DatabaseManager.executeUpdate("db_statement", saveStatement);
							}
						}
					}
					else
					{
						String delete = " delete from tblProductTransaction";
						delete += " where  SalesOrderID = " + salesOrderID;
						delete += " and    SalesOrderItemID = " + salesOrderItemID;
						DatabaseManager.executeUpdate("db_statement", delete);
					}
				}
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			catch (Exception ex)
			{
				// Exceptions other than SQLException pass through unchanged.
				throw ex;
			}
		}

	}

	class CasesRemainingTableCellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			// One renderer instance paints every cell, so alignment, colour and background are set
			// again on each call.
			setVerticalAlignment(JLabel.TOP);
			setForeground(Color.GRAY);
			if (isSelected == false)
			{
				setBackground(Color.WHITE);
			}
			else
			{
				setBackground(table.getSelectionBackground());
			}
			setValue(value);
			return this;
		}
	}
}
