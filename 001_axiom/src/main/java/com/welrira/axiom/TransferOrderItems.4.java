package com.welrira.axiom;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.StringManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Panel holding the items of a transfer order: selecting products into the
 * item table, loading warehouse cost settings, saving and deleting items,
 * reading order details from the parent, assigning stock and updating stock
 * levels with an audit trail.
 */
class TransferOrderItems extends JPanel {

    private Object parent;

    private JFrame parentFrame;

    private long transferOrderID;

    private long oldWarehouseID;
    private long warehouseID;

    private float warehouseRHDCost = 0;
    private int warehouseRHDCostPer = 0;
    private float warehouseHalfRateVolume = 0f;

    private TransferOrderItemModel transferOrderItemModel = new TransferOrderItemModel();

    private JTable transferOrderItemTable = new JTable(transferOrderItemModel);

    private ChooseStockItem chooseStockItem;

    private int selectedRow;

    private LightDateField landedAtWarehouseDate;

    public void selectProducts(Vector products)
        throws Exception {

        LightAmountField ubCasePrice = new LightAmountField();
		ubCasePrice.setAmountFormat(Params.amountFormat);

        LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(Params.amountFormat);

        LightAmountField dutyElement = new LightAmountField();
		dutyElement.setAmountFormat(Params.amountFormat);

        // Each product vector holds stockItemID, productID, code, name, rotation number, best
        // before date and backOrderItemID, in that order.
        for (int i=0;i < products.size();i++) {

            Vector product = (Vector) products.elementAt(i);

            Long stockItemID = (Long) product.elementAt(0);
            Long productID = (Long) product.elementAt(1);
            String productCode = (String) product.elementAt(2);
            String productName = (String) product.elementAt(3);
            String rotationNumber = (String) product.elementAt(4);
            String bestBeforeDate = (String) product.elementAt(5);
            Integer backOrderItemID = (Integer) product.elementAt(6);

			int rowId = 0;

            // A backOrderItemID of 0 appends a new row at the end. Any other value fills the row
            // currently selected in the table.
            if (backOrderItemID.intValue() == 0) {

				// create a new row for each product and select

				if (transferOrderItemModel.getRowCount() > 0) {
					rowId = transferOrderItemModel.getRowCount();
				}

				transferOrderItemModel.addRow(rowId);

				setColumnSizes();
				setColumnCells();

				transferOrderItemTable.addRowSelectionInterval(rowId, rowId);
				scrollRowToVisible(rowId);

			}
			else {
				rowId = transferOrderItemTable.getSelectedRow();
			}

            ubCasePrice.setAmount(getProductUBCasePrice(productID.longValue()));
            caseDuty.setAmount(getProductCaseDuty(productID.longValue()));
            dutyElement.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) caseDuty.getAmount()));

            // check if duty is paid on stock item

            boolean dutyPaid = getDutyPaid(stockItemID);

            // Key column 3 holds the stock item; assignStock treats a non-zero value there as
            // already assigned.
            transferOrderItemModel.setKeyValueAt(productID, rowId, 1);
            transferOrderItemModel.setKeyValueAt(stockItemID, rowId, 3);

            transferOrderItemModel.setValueAt(productCode, rowId, 0);
            transferOrderItemModel.setValueAt(productName, rowId, 1);
            transferOrderItemModel.setValueAt(rotationNumber, rowId, 2);
            transferOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);

            transferOrderItemModel.setValueAt(ubCasePrice.getText(), rowId, 13);
            transferOrderItemModel.setValueAt(caseDuty.getText(), rowId, 14);
            transferOrderItemModel.setValueAt(dutyElement.getText(), rowId, 15);

            transferOrderItemModel.setValueAt(new Boolean(dutyPaid), rowId, 17);

        }

        // check the products against the warehouse's reserve customer

        long customerID = 0;

        String query = " select "
                     + "ReserveCustomerID "
                     + "from "
                     + "tblWarehouse "
                     + "where "
                     + "ID = "
                     + warehouseID;

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next()) {
                customerID = resultSet.getLong(1);
            }
            resultSet.close();

        }
        catch(SQLException ex) {

            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

        }

        if (customerID != 0) {

            checkCustomerStockedProducts(customerID, products);

        }

    }

    public void setOldWarehouse(long oldWarehouseID) {

        this.oldWarehouseID = oldWarehouseID;

    }

    /**
     * Loads the general warehouse RHD rates in force on the order placed date. If no rate row
     * matches, the previous values stay (0 at first).
     */
    public void setWarehouse(long warehouseID)
        throws Exception {

        this.warehouseID = warehouseID;

        LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		effectiveDate.setDate(getOrderPlacedDate());

		// A blank order placed date falls back to today, so the rate lookup always has a date.
		if (effectiveDate.getText().equals("")) {

			effectiveDate.setDate(Params.getCurrentDate());

		}

        String query = " select "
                     + "tblWarehouseRHD.Cost, "
                     + " tblWarehouseRHD.CostPer, "
                     + " tblWarehouse.HalfRateVolume "
                     + "from "
                     + "tblWarehouseRHD "
                     + "left join tblWarehouse on "
                     + "   tblWarehouse.ID = tblWarehouseRHD.WarehouseID "
                     + "where "
                     + "tblWarehouseRHD.WarehouseID = "
                     + this.warehouseID
                     + " and "
                     + "(tblWarehouseRHD.SupplierID is null or tblWarehouseRHD.SupplierID = 0) and "
                     + "tblWarehouseRHD.EffectiveDate <= "
                     + effectiveDate.getDBQueryDate()
					 + " order by tblWarehouseRHD.EffectiveDate desc";


		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next()) {

                warehouseRHDCost = resultSet.getFloat(1);
                warehouseRHDCostPer = resultSet.getInt(2);
                // HalfRateVolume comes through a left join, so a missing warehouse row reads as 0.
                warehouseHalfRateVolume = resultSet.getFloat(3);

            }
			resultSet.close();

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}

    }


    public void save(long transferOrderID, LightDateField landedAtWarehouseDate)
        throws Exception {

        this.transferOrderID = transferOrderID;

        this.landedAtWarehouseDate = landedAtWarehouseDate;

        save();

    }

    private void save()
        throws Exception {

        // Stops any cell edit in progress so the value being typed reaches the model before it is
        // saved.
        if (transferOrderItemTable.isEditing()) {

            ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();

        }

        try {

            transferOrderItemModel.save();

        }
        catch (Exception e) {

            throw e;

        }

        // Column sizes and cell editors are applied again after the model has saved.
        setColumnSizes();
        setColumnCells();

    }

    public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate)
        throws Exception {

        transferOrderItemModel.updateProductTransactions(invoiceNumber, invoiceDate);

    }

    public void delete()
        throws Exception {

        if (transferOrderItemTable.isEditing()) {

            ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();

        }

        // Nothing is deleted or committed unless the user answers Yes.
        int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (option != JOptionPane.YES_OPTION) {

            return;

        }

		int rowId = 0;

        if (transferOrderItemTable.getSelectedRowCount() > 0) {

            rowId = transferOrderItemTable.getSelectedRow();

            int[] selectRows = transferOrderItemTable.getSelectedRows();

            // Rows are deleted from the last selected to the first, so the indices still to be
            // deleted keep pointing at the same rows.
            for (int i = transferOrderItemTable.getSelectedRowCount() - 1; i >= 0; i--) {

				rowId = selectRows[i];

				try {

					transferOrderItemModel.deleteRow(rowId);

				}
				catch (Exception e) {

					throw e;

				}

				// After each deletion the previous row is selected, or row 0 if the first row
				// went. The table is left unselected when it is empty.
				if (transferOrderItemModel.getRowCount() > 0) {

					transferOrderItemTable.clearSelection();

					if (rowId == 0) {

						transferOrderItemTable.addRowSelectionInterval(0,0);

					}
					else {

						transferOrderItemTable.addRowSelectionInterval(rowId - 1,rowId - 1);

					}

				}

            }

            // One commit covers all the deletions. A deletion failure is thrown before any commit;
            // a commit failure is rolled back and shown rather than thrown.
            try {

                DatabaseManager.commit("db");

            }
            catch (Exception ce) {

                try {

                    DatabaseManager.rollback("db");

                }
                catch (Exception e) {
                }

                JOptionPane.showMessageDialog(parentFrame, "Could not commit the transaction\n" + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

            }

        }
        else {

            throw new Exception("No Row Selected");

        }

    }


    public boolean modified() {

        return transferOrderItemModel.modified();

    }

    private String getTransferOrderNumber()
        throws Exception {

        String transferOrderNumber = null;

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            // getMethod finds only public methods, so the parent must expose a public no-argument
            // getTransferOrderNumber. The null types and arguments count as none.
            Method getTransferOrderNumberMethod = parent.getClass().getMethod("getTransferOrderNumber", parameterTypes);
            transferOrderNumber = (String) getTransferOrderNumberMethod.invoke(parent, arguments);

            return transferOrderNumber;

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            // This wraps any exception thrown inside the parent's method.
            throw e;

        }

    }

    /**
     * The parent returns the date as text in the display format. A blank value gives an empty
     * field, which setWarehouse checks for.
     */
    private Calendar getOrderPlacedDate()
        throws Exception {

        LightDateField orderPlacedDate = new LightDateField();
		orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getOrderPlacedDateMethod = parent.getClass().getMethod("getOrderPlacedDate", parameterTypes);
            orderPlacedDate.setDate((String) getOrderPlacedDateMethod.invoke(parent, arguments));

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

        return orderPlacedDate.getDate();

    }


    private String getWarehousePostcode()
        throws Exception {

        String warehousePostcode = null;

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getWarehousePostcodeMethod = parent.getClass().getMethod("getWarehousePostcode", parameterTypes);
            warehousePostcode = (String) getWarehousePostcodeMethod.invoke(parent, arguments);

            return warehousePostcode;

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }


    private String getWarehouseReference()
        throws Exception {

        String warehouseReference = null;

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getWarehouseReferenceMethod = parent.getClass().getMethod("getWarehouseReference", parameterTypes);
            warehouseReference = (String) getWarehouseReferenceMethod.invoke(parent, arguments);

            return warehouseReference;

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }



    /**
     * A missing or inaccessible save method on the parent is only printed. Only an exception
     * thrown inside the parent's save propagates.
     */
    private void actionSave()
        throws Exception {

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method saveMethod = parent.getClass().getMethod("save", parameterTypes);
            saveMethod.invoke(parent, arguments);

        }
        catch(NoSuchMethodException e) {
			e.printStackTrace();

        }
        catch(IllegalAccessException e) {
			e.printStackTrace();

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }

    public int getNumberOfItems() {

		return transferOrderItemModel.getRowCount();

    }

    /**
     * Adds the quantity, in cases, to CasesTaken for the reserve customer's share of the newest
     * product allocation dated on or before the order date.
     */
    public static void updateAllocationCasesTaken(long warehouseID, long productID, Calendar orderPlacedDate, int wholeCases, int looseBottles)
        throws Exception {

		// find the warehouse's reserve customer

		long customerID = 0;

		// Warehouse 9 uses a fixed reserve customer instead of the tblWarehouse lookup.
		if (warehouseID == 9) {

			customerID = 4979;

		}
		else {

			String query = " select "
						 + "ReserveCustomerID "
						 + "from "
						 + "tblWarehouse "
						 + "where "
						 + "ID = "
						 + warehouseID;

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next()) {

					customerID = resultSet.getLong(1);

				}
				resultSet.close();

			}
			catch(SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

			}

		}

		// A warehouse with no reserve customer has no allocation to charge.
		if (customerID == 0) {

			return;

		}

		LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		// A null or unusable order date falls back to today.
		try {

			if (orderPlacedDate != null) {
				effectiveDate.setDate(orderPlacedDate);
			}
			else {
				effectiveDate.setDate(Params.getCurrentDate());
			}

		}
		catch(Exception ex) {
			effectiveDate.setDate(Params.getCurrentDate());
		}

		// convert bottles to cases

		int bottlesPerCase = 0;

		String query = " select "
					 + "BottlesPerCase "
					 + "from "
					 + "tblProduct "
					 + "where "
					 + "ID = "
					 + productID;

		try {

			ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				bottlesPerCase = resultSet3.getInt(1);

			}
			resultSet3.close();

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}
		catch(Exception ex) {
			throw ex;
		}

		// For example, 2 cases and 6 bottles at 12 per case give 30 bottles, which is 2.5 cases.
		// That is why CasesTaken is raised by a fractional amount.
		int totalBottles = (wholeCases * bottlesPerCase) + looseBottles;

		float totalCases = (float) totalBottles / (float) bottlesPerCase;

		int allocationID = 0;

		query = " select "
			  + "ID "
			  + "from "
			  + "tblProductAllocation "
			  + "where "
			  + "ProductID = "
			  + productID
			  + " and "
			  + "AllocationDate <= "
			  + effectiveDate.getDBQueryDate()
			  + " order by AllocationDate desc";

		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			// Only the first row is used, which is the newest allocation because of the descending
			// order. With no row, allocationID stays 0.
			if (resultSet.next()) {

				allocationID = resultSet.getInt(1);

			}
			resultSet.close();

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}
		catch(Exception ex) {
			throw ex;
		}

		// The increment is done in SQL, so the current CasesTaken is never read here.
		String saveStatement = " update tblCustomerProductAllocation "
							 + "set "
							 + "   CasesTaken = CasesTaken + "
							 + totalCases
							 + " where "
							 + " CustomerID = "
							 + customerID
							 + " and "
							 + "   ProductAllocationID = "
							 + allocationID;

		try {

			DatabaseManager.executeUpdate("db_statement", saveStatement);

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}
		catch(Exception ex) {
			throw ex;
		}

	}

    /**
     * Takes a quantity off a stock item and its parent stock row, then records the levels before
     * and after in tblStockAuditTrail.
     */
    public static void updateStock(long stockItemID, long productID, long transferOrderID, long transferOrderItemID, int wholeCases, int looseBottles, String description)
        throws Exception {

        try {

			int totalBottles = 0;
			int bottlesPerCase = 0;

			String query = " select "
						 + "BottlesPerCase "
						 + "from "
						 + "tblProduct "
						 + "where "
						 + "ID = "
						 + productID;

			ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				bottlesPerCase = resultSet3.getInt(1);

			}
			resultSet3.close();

			// Turns whole cases' worth of loose bottles into cases. Integer division truncates
			// toward zero: 14 bottles at 12 per case give 1 case and 2 bottles, and -14 gives -1
			// case and -2 bottles.
			if (Math.abs(looseBottles) >= bottlesPerCase) {

				int cases = (int) Math.floor(looseBottles / bottlesPerCase);
				wholeCases += cases;

				looseBottles -= (cases * bottlesPerCase);

			}

			String rotationNumber = "";
			int stockItemCases = 0;
			int stockItemLooseBottles = 0;
			int stockItemTotalBottles = 0;
			int stockCases = 0;
			int stockLooseBottles = 0;
			int stockTotalBottles = 0;

			// The levels must be read before the updates below, because they become the audit
			// trail's old values.
			query = " select "
				  + "tblStockItem.RotationNumber, "
				  + "    tblStockItem.WholeCases, "
				  + "    tblStockItem.LooseBottles, "
				  + "    tblStockItem.TotalBottles, "
				  + "    tblStock.WholeCases, "
				  + "    tblStock.LooseBottles, "
				  + "    tblStock.TotalBottles "
				  + "from "
				  + "  tblStockItem, "
				  + "    tblStock "
				  + "where "
				  + "  tblStock.ID = tblStockItem.StockID and "
				  + "  tblStockItem.ID = "
				  + stockItemID;

			resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				rotationNumber = resultSet3.getString(1);
				stockItemCases = resultSet3.getInt(2);
				stockItemLooseBottles = resultSet3.getInt(3);
				stockItemTotalBottles = resultSet3.getInt(4);
				stockCases = resultSet3.getInt(5);
				stockLooseBottles = resultSet3.getInt(6);
				stockTotalBottles = resultSet3.getInt(7);

			}
			resultSet3.close();

			// When the item has too few loose bottles, another case is opened and looseBottles
			// goes negative, meaning bottles are put back. For example, 5 bottles at 12 per case
			// with only 2 loose gives one more case and -7 bottles, a net of 5.
			if (looseBottles > 0) {

				while (stockItemLooseBottles < looseBottles) {

					wholeCases++;

					looseBottles = (bottlesPerCase - looseBottles) * -1;

				}

			}

			// Cases beyond what the item holds are taken as loose bottles instead. For example, 5
			// cases against 3 held, at 12 per case, become 3 cases plus 24 more bottles.
			if (wholeCases > stockItemCases) {

				looseBottles = looseBottles + ((wholeCases - stockItemCases) * bottlesPerCase);
				wholeCases = wholeCases - (wholeCases - stockItemCases);

			}

			// Worked out after both adjustments so that TotalBottles drops by exactly the cases
			// and bottles taken.
			totalBottles = (wholeCases * bottlesPerCase) + looseBottles;

			// The same three deltas are taken off the stock item and its parent stock, so the two
			// stay consistent.
			String saveStatement = " update tblStockItem "
								 + "set "
								 + "    WholeCases = WholeCases - "
								 + wholeCases
								 + ", "
								 + "    LooseBottles = LooseBottles - "
								 + looseBottles
								 + ", "
								 + "    TotalBottles = TotalBottles - "
								 + totalBottles
								 + " where "
								 + "  ID = "
								 + stockItemID;

			DatabaseManager.executeUpdate("db_statement", saveStatement);

			// The parent stock row is found through the stock item's StockID.
			saveStatement = " update tblStock "
						  + "set "
						  + "    WholeCases = WholeCases - "
						  + wholeCases
						  + ", "
						  + "    LooseBottles = LooseBottles - "
						  + looseBottles
						  + ", "
						  + "    TotalBottles = TotalBottles - "
						  + totalBottles
						  + " where "
						  + "  ID = (   "
						  + "select StockID "
						  + "  from "
						  + "  tblStockItem "
						  + "  where "
						  + "  ID = "
						  + stockItemID
						  + ")";

			DatabaseManager.executeUpdate("db_statement", saveStatement);

			// get stock details

			int stockItemCasesNew = 0;
			int stockItemLooseBottlesNew = 0;
			int stockItemTotalBottlesNew = 0;
			int stockCasesNew = 0;
			int stockLooseBottlesNew = 0;
			int stockTotalBottlesNew = 0;

			// This is read again after the updates to give the audit trail's new values.
			query = " select "
				  + "tblStockItem.WholeCases, "
				  + "    tblStockItem.LooseBottles, "
				  + "    tblStockItem.TotalBottles, "
				  + "    tblStock.WholeCases, "
				  + "    tblStock.LooseBottles, "
				  + "    tblStock.TotalBottles "
				  + "from "
				  + "  tblStockItem, "
				  + "    tblStock "
				  + "where "
				  + "  tblStock.ID = tblStockItem.StockID and "
				  + "  tblStockItem.ID = "
				  + stockItemID;

			resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				stockItemCasesNew = resultSet3.getInt(1);
				stockItemLooseBottlesNew = resultSet3.getInt(2);
				stockItemTotalBottlesNew = resultSet3.getInt(3);
				stockCasesNew = resultSet3.getInt(4);
				stockLooseBottlesNew = resultSet3.getInt(5);
				stockTotalBottlesNew = resultSet3.getInt(6);

			}
			resultSet3.close();

			// write record to stock audit trail

			long stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail", "ID");

			LightDateTimeField entryDateTime = new LightDateTimeField();
			entryDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			entryDateTime.setDateTime(Params.getCurrentTime());

			// The description is escaped and quoted. A null description concatenates as the word
			// null, which stores SQL NULL.
			if (description != null) {

				description = "'" + StringManager.SQLStringFormat(description) + "'";

			}

			saveStatement = " insert into tblStockAuditTrail"
						  + "("
						  + "ID, "
						  + " EntryDateTime, "
						  + " Description, "
						  + " StockItemID, "
						  + " TransferOrderID, "
						  + " TransferOrderItemID, "
						  + " StockItemCasesOld, "
						  + " StockItemLooseBottlesOld, "
						  + " StockItemTotalBottlesOld, "
						  + " StockCasesOld, "
						  + " StockLooseBottlesOld, "
						  + " StockTotalBottlesOld, "
						  + " StockItemCasesNew, "
						  + " StockItemLooseBottlesNew, "
						  + " StockItemTotalBottlesNew, "
						  + " StockCasesNew, "
						  + " StockLooseBottlesNew, "
						  + " StockTotalBottlesNew"
						  + ") values ("
						  + stockAuditTrailID
						  + ","
						  + entryDateTime.getDBDateTime()
						  + ","
						  + description
						  + ","
						  + stockItemID
						  + ","
						  + transferOrderID
						  + ","
						  + transferOrderItemID
						  + ","
						  + stockItemCases
						  + ","
						  + stockItemLooseBottles
						  + ","
						  + stockItemTotalBottles
						  + ","
						  + stockCases
						  + ","
						  + stockLooseBottles
						  + ","
						  + stockTotalBottles
						  + ","
						  + stockItemCasesNew
						  + ","
						  + stockItemLooseBottlesNew
						  + ","
						  + stockItemTotalBottlesNew
						  + ","
						  + stockCasesNew
						  + ","
						  + stockLooseBottlesNew
						  + ","
						  + stockTotalBottlesNew
						  + ")";

			DatabaseManager.executeUpdate("db_statement", saveStatement);

        }
        catch(SQLException exe) {

            throw new Exception(exe.getMessage() + " [" + exe.getSQLState() + "]" + " Database error code:" + exe.getErrorCode());

        }

    }


    public void assignStock()
        throws Exception {

        if (transferOrderItemTable.isEditing()) {

            ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();

        }

        // It does nothing without a table selection, though the item is read from selectedRow, not
        // from the table selection.
        if (transferOrderItemTable.getSelectedRowCount() <= 0) {

            return;

        }

        int itemID = ((Integer) transferOrderItemModel.getKeyValueAt(selectedRow, 0)).intValue();
        long productID = ((Long) transferOrderItemModel.getKeyValueAt(selectedRow, 1)).longValue();
        long oldStockItemID = ((Long) transferOrderItemModel.getKeyValueAt(selectedRow, 3)).longValue();
        String rotationNumber = (String) transferOrderItemModel.getValueAt(selectedRow, 9);

        if (oldStockItemID != 0) {

            throw new Exception("A stock item has already been assigned to the transfer order item");

        }

        // Closes any chooser that is already open, so only one is ever open at a time.
        if (chooseStockItem != null) {

            chooseStockItem.close();

        }

        chooseStockItem = new ChooseStockItem(this, parentFrame, 0L, oldWarehouseID, 5, getBackOrder(), itemID, productID);

    }


}
