package com.welrira.axiom;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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

class SalesOrderItems extends JPanel 
{	
	private Object parent;
	/**
	 * Static, so every instance shares the same frame for placing dialogs.
	 */
	private static JFrame parentFrame;
	private long salesOrderID;
	private long warehouseID;
	private long customerID;
	private boolean addDutyToOrder = false;
	private SalesOrderItemModel salesOrderItemModel = new SalesOrderItemModel();
	private JTable salesOrderItemTable = new JTable(salesOrderItemModel);
	/**
	 * One format is shared by every amount field this panel creates. Its currency symbol is reset
	 * before each product selection.
	 */
	private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
	
	/**
	 * Finds the case price from the customer's price list, or else from the default price list
	 * named in tblParameters row 1. It returns 0 when neither list has a current entry.
	 */
	private float getCasePrice(long productID) throws Exception
	{	
		float casePrice = 0.0f;	
		
		LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);		
		try
		{
			// The effective date is the order placed date when one is set. An empty or unparsable
			// placed date falls back to today's date.
			if ((getOrderPlacedDate() != null) && (!(getOrderPlacedDate().equals(""))))
				effectiveDate.setDate(getOrderPlacedDate());
			else
				effectiveDate.setDate(Params.getCurrentDate());
		}
		catch (Exception ex)
		{
			effectiveDate.setDate(Params.getCurrentDate());
		}

		String query = " select tblPriceListProduct.CasePrice" +
					   " from\t tblPriceListProduct," +
					   "        tblPriceList," +
					   "        tblCustomer" +
					   " where\t tblPriceListProduct.PriceListID = tblPriceList.ID" +
					   " and    tblCustomer.PriceListID = tblPriceList.ID" +
					   " and    tblCustomer.ID = " + customerID +
					   " and\t tblPriceListProduct.ProductID = " + productID +
					   " and    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() +
					   " and    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ")";
		// Without a currency ID above zero, entries in every currency are considered.
		if (getCurrencyID() > 0)
			query += " and    tblPriceList.CurrencyID = " + getCurrencyID();
		// Newest start date first, so the single row read is the most recently started entry still
		// valid on the effective date.
		query += " order by tblPriceListProduct.StartDate desc";
		
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
				casePrice = resultSet.getFloat(1);
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
		}
		
		// Fall back to the default price list
		if (casePrice == 0.0f)
		{

			query = " select tblPriceListProduct.CasePrice" +
						   " from   tblPriceListProduct," +
						   "        tblPriceList," +
						   "        tblParameters" +
						   " where\t tblPriceListProduct.PriceListID = tblPriceList.ID" +
						   " and    tblParameters.DefaultPriceListID = tblPriceList.ID" +
						   " and    tblParameters.ID = 1" + 
						   " and    tblPriceListProduct.ProductID = " + productID +
						   " and    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() +
						   " and    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ")";
			if (getCurrencyID() > 0)
				query += " and    tblPriceList.CurrencyID = " + getCurrencyID();
			query += " order by tblPriceListProduct.StartDate desc";
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
					casePrice = resultSet.getFloat(1);
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
			}
		}
		
		return casePrice;
	}
	
	/**
	 * The product's case duty is only returned when duty is added to the order and the order
	 * currency code is GBP, compared without regard to case. A null currency code gives 0.
	 */
	private float getProductCaseDuty(long productID) throws Exception
	{
		float caseDuty = 0.0f;
		boolean localCcy = false;
		
		if (getCurrencyCode() != null && getCurrencyCode().equalsIgnoreCase("GBP"))
			localCcy = true;
		
		if (addDutyToOrder && localCcy)
		{
			String query = " select CaseDuty" +
						   " from   tblProduct" +
						   " where  ID = " + productID;
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
					caseDuty = resultSet.getFloat(1);
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
			}	
		}
		
		return caseDuty;
	}
	
	/**
	 * Duty is charged only when the order adds duty and the chosen stock item is not marked duty
	 * paid ("T"). A missing stock item row counts as not duty paid.
	 */
	private float getCaseDuty(long stockItemID, long productID, float productCaseDuty) throws Exception
	{
		float caseDuty = 0.0f;
		boolean dutyPaid = false;
		
		String query = " select DutyPaid" +
					   " from\t tblStockItem" +
					   " where\t ID = " + stockItemID;
		
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				String dutyPd = resultSet.getString(1);
				if (dutyPd != null && dutyPd.equals("T"))
					dutyPaid = true;
			}
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
		}
		
		if (addDutyToOrder && !dutyPaid)
		{
			caseDuty = productCaseDuty;
		}
		else
		{
			caseDuty = 0.00f;
		}		
	
		// An under-bond customer, one whose order adds no duty, picking duty-paid stock only gets
		// a warning. The line is still added.
		if (!addDutyToOrder && dutyPaid)
			JOptionPane.showMessageDialog(parentFrame, "The customer is under-bond and the selected rotation is duty paid", "Warning", JOptionPane.WARNING_MESSAGE);		
		
		return caseDuty;
	}
	
	/**
	 * Each product vector holds stock item ID, product ID, code, name, rotation number and best
	 * before date at indices 0 to 5. Any further elements are ignored here.
	 */
	private void checkCustomerStockedProducts(Vector products) throws Exception
	{
		Vector missingProducts = new Vector();
		
		for (int i = 0; i < products.size(); i++)
		{
			Vector product = (Vector) products.elementAt(i);
			
			Long stockItemID = (Long) product.elementAt(0);
			Long productID = (Long) product.elementAt(1);
			String productCode = (String) product.elementAt(2);
			String productName = (String) product.elementAt(3);
			String rotationNumber = (String) product.elementAt(4);
			String bestBeforeDate = (String) product.elementAt(5);
			
			boolean exists = false;
			
			String query = " select ID" +
						   " from   tblCustomerProductStocked" +
						   " where  CustomerID = " + customerID +
						   " and    ProductID = " + productID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next())
					exists = true;
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
			}
			
			if (!exists)
			{
				missingProducts.addElement(product);				
			}
		}	
		
		if (!missingProducts.isEmpty())
		{
			final MissingCustomerProductsStocked missingCustomerProductsStocked = new MissingCustomerProductsStocked(this, parentFrame);
			
			final EscapeDialog dialog = new EscapeDialog(parentFrame, "Missing Customer Product Stocked", false);
			dialog.addWindowListener(new WindowAdapter()
			{
				// Loading waits until the window has opened, so the list is filled only once the
				// dialog exists on screen.
				public void windowOpened(WindowEvent e)
				{					
					missingCustomerProductsStocked.init();
					missingCustomerProductsStocked.find(customerID, missingProducts);
				}
				
				public void windowClosing(WindowEvent e) {}	
				public void windowClosed(WindowEvent e) {}
			});
			
			JButton okay = new JButton("Ok");
			okay.setPreferredSize(new Dimension(75, 25));
			okay.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						// The dialog closes only if the save succeeds. On an error it stays open
						// and shows the message.
						missingCustomerProductsStocked.save();
						dialog.dispose();
					}
					catch(Exception ex)
					{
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
			if (missingProducts.size() > 1)
				missingText += "s are not currently listed as stocked products for the customer";
			else
				missingText += " is not currently listed as a stocked product for the customer";
			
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
			
			// Centre the dialog over the parent frame
			Point point = parentFrame.getLocation();
			int frameHeight = parentFrame.getHeight();
			int frameWidth = parentFrame.getWidth();
			int dialogHeight = dialog.getHeight();
			int dialogWidth = dialog.getWidth();
			
			// Centres the dialog on the parent frame. For example, a 800x600 frame and a 400x200
			// dialog give an offset of (200, 200) from the frame's top-left corner.
			int translateX = (frameWidth / 2) - (dialogWidth / 2);
			int translateY = (frameHeight / 2) - (dialogHeight / 2);
			point.translate(translateX, translateY);	
			
			dialog.setLocation(point);
			dialog.setVisible(true);
		}		
	}
	
	/**
	 * Appends one row for the chosen product, prices it, and then checks that the customer lists
	 * the product as stocked.
	 */
	public void selectProduct(Long stockItemID, Long productID, String productCode, String productName, String rotationNumber, String bestBeforeDate) throws Exception
	{
		int rowId = 0;
		if (salesOrderItemModel.getRowCount() > 0)
			rowId = salesOrderItemModel.getRowCount();
		
		salesOrderItemModel.addRow(rowId);
		setColumnSizes();
		setColumnCells();
		
		salesOrderItemTable.addRowSelectionInterval(rowId,rowId);
		scrollRowToVisible(rowId);
		
		// Get the product prices
		float caseCost = 0;
		float casePrice = 0;
		float prodCaseDuty = 0;
		
		// Failed cost, price or duty lookups are ignored and leave that value at 0.
		try
		{
			caseCost = getCaseCost(productID.longValue());
		}
		catch (Exception e) {}
		
		try
		{
			casePrice = getCasePrice(productID.longValue());	
		}
		catch (Exception e) {}
		
		try
		{
			prodCaseDuty = getProductCaseDuty(productID.longValue());
		}
		catch (Exception e) {}
		
		try
		{
			amountFormat.setCurrencySymbol(getCurrencySymbol());
		}
		catch (Exception e) {}
		
		LightAmountField unitCost = new LightAmountField();
		unitCost.setAmountFormat(amountFormat);
		// With duty added, cost and price include the product duty. For example, a cost of 10.00
		// with duty of 2.50 gives 12.50.
		if (addDutyToOrder)
			unitCost.setAmount(caseCost + prodCaseDuty);
		else
			unitCost.setAmount(caseCost);
		
		LightAmountField unitPrice = new LightAmountField();
		unitPrice.setAmountFormat(amountFormat);
		if (addDutyToOrder)
			unitPrice.setAmount(casePrice + prodCaseDuty);
		else
			unitPrice.setAmount(casePrice);
		
		LightAmountField productCaseDuty = new LightAmountField();
		productCaseDuty.setAmountFormat(amountFormat);
		productCaseDuty.setAmount(prodCaseDuty);
		
		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(amountFormat);
		// Unlike the lookups above, a failure here propagates after the row has already been
		// added.
		caseDuty.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) productCaseDuty.getAmount()));
		
		LightNumberField casesOrdered = new LightNumberField();
		LightNumberField bottlesOrdered = new LightNumberField();
		casesOrdered.setNumber(0);
		bottlesOrdered.setNumber(0);
		
		// Key columns hold 1 = product ID, 2 = stock item ID, 5 = unit cost text and 6 = unit
		// price text.
		salesOrderItemModel.setKeyValueAt(productID, rowId, 1);
		salesOrderItemModel.setKeyValueAt(stockItemID, rowId, 2);
		salesOrderItemModel.setKeyValueAt(unitCost.getText(), rowId, 5);
		salesOrderItemModel.setKeyValueAt(unitPrice.getText(), rowId, 6);
		
		salesOrderItemModel.setValueAt(productCode, rowId, 0);
		salesOrderItemModel.setValueAt(productName, rowId, 1);
		salesOrderItemModel.setValueAt(rotationNumber, rowId, 2);
		salesOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);
		salesOrderItemModel.setValueAt(casesOrdered.getText(), rowId, 4);
		salesOrderItemModel.setValueAt(bottlesOrdered.getText(), rowId, 5);
		salesOrderItemModel.setValueAt(unitPrice.getText(), rowId, 6);
		salesOrderItemModel.setValueAt(productCaseDuty.getText(), rowId, 7);
		salesOrderItemModel.setValueAt(caseDuty.getText(), rowId, 8);
		
		Vector product = new Vector();
		product.addElement(stockItemID);
		product.addElement(productID);
		product.addElement(productCode);
		product.addElement(productName);
		product.addElement(rotationNumber);
		product.addElement(bestBeforeDate);
		
		Vector products = new Vector();
		products.addElement(product);
		
		checkCustomerStockedProducts(products);
	}
	
	/**
	 * Each product vector carries seven elements; the seventh is the back order item ID. A back
	 * order ID of 0 appends a new row. Any other value overwrites the currently selected row and
	 * keeps its case and bottle quantities.
	 */
	public void selectProducts(Vector products) throws Exception
	{
		try
		{
			amountFormat.setCurrencySymbol(getCurrencySymbol());
		}
		catch (Exception e) {}

		LightAmountField unitCost = new LightAmountField();
		unitCost.setAmountFormat(amountFormat);
		LightAmountField unitPrice = new LightAmountField();
		unitPrice.setAmountFormat(amountFormat);
		LightAmountField productCaseDuty = new LightAmountField();
		productCaseDuty.setAmountFormat(amountFormat);
		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(amountFormat);
		// These fields are reused for every product, so new rows reset the quantities to 0
		// explicitly.
		LightNumberField casesOrdered = new LightNumberField();
		LightNumberField bottlesOrdered = new LightNumberField();
		
		for (int i = 0; i < products.size(); i++)
		{			
			Vector product = (Vector) products.elementAt(i);			
			
			Long stockItemID = (Long) product.elementAt(0);
			Long productID = (Long) product.elementAt(1);
			String productCode = (String) product.elementAt(2);
			String productName = (String) product.elementAt(3);
			String rotationNumber = (String) product.elementAt(4);
			String bestBeforeDate = (String) product.elementAt(5);
			Integer backOrderItemID = (Integer) product.elementAt(6);
			
			int rowId = 0;
			if (backOrderItemID.intValue() == 0)
			{
				casesOrdered.setNumber(0);
				bottlesOrdered.setNumber(0);
				
				if (salesOrderItemModel.getRowCount() > 0)
					rowId = salesOrderItemModel.getRowCount();
				
				salesOrderItemModel.addRow(rowId);
				setColumnSizes();
				setColumnCells();
				
				salesOrderItemTable.addRowSelectionInterval(rowId,rowId);
				scrollRowToVisible(rowId);
			}
			else
			{
				rowId = salesOrderItemTable.getSelectedRow();
				
				try
				{
					casesOrdered.setNumber((String) salesOrderItemModel.getValueAt(rowId, 4));
				}
				catch (Exception e) {}
				
				try
				{
					bottlesOrdered.setNumber((String) salesOrderItemModel.getValueAt(rowId, 5));
				}
				catch (Exception e) {}
				
				// A stock item ID of 0 skips the stock check.
				if (stockItemID.longValue() != 0)
				{
					int bottlesPerCase = 0;
					int totalBottlesOrdered = 0;
					int totalBottlesAvailable = 0;
					
					String query = " select BottlesPerCase" +
								   " from   tblProduct" +
								   " where  ID = " + productID;
					
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						bottlesPerCase = resultSet.getInt(1);
					resultSet.close();
					
					// The stock check compares loose bottles. For example, 2 cases at 12 per case
					// plus 3 bottles is 27 bottles, checked against the item's TotalBottles.
					totalBottlesOrdered = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
					
					query = " select TotalBottles" +
							" from   tblStockItem" +
							" where  ID = " + stockItemID;
					
					resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						totalBottlesAvailable = resultSet.getInt(1);
					resultSet.close();
					
					// Throwing here stops the loop. Rows already written for earlier products stay
					// in the table, and the stocked-products check is not run.
					if (totalBottlesOrdered > totalBottlesAvailable)
						throw new Exception("There is not enough stock available on the stock item");
				}
			}			
			
			// Get the product prices
			float caseCost = 0;
			float casePrice = 0;
			float prodCaseDuty = 0;
			
			try
			{
				caseCost = getCaseCost(productID.longValue());
			}
			catch (Exception e) {}
			
			try
			{
				casePrice = getCasePrice(productID.longValue());
			}
			catch (Exception e) {}
			
			try
			{
				prodCaseDuty = getProductCaseDuty(productID.longValue());
			}
			catch (Exception e) {}
			
			if (addDutyToOrder)
				unitCost.setAmount(caseCost + prodCaseDuty);
			else
				unitCost.setAmount(caseCost);
			
			if (addDutyToOrder)
				unitPrice.setAmount(casePrice + prodCaseDuty);
			else
				unitPrice.setAmount(casePrice);
			
			productCaseDuty.setAmount(prodCaseDuty);
			
			caseDuty.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) productCaseDuty.getAmount()));
			
			salesOrderItemModel.setKeyValueAt(productID, rowId, 1);
			salesOrderItemModel.setKeyValueAt(stockItemID, rowId, 2);
			salesOrderItemModel.setKeyValueAt(unitCost.getText(), rowId, 5);
			salesOrderItemModel.setKeyValueAt(unitPrice.getText(), rowId, 6);
			
			salesOrderItemModel.setValueAt(productCode, rowId, 0);
			salesOrderItemModel.setValueAt(productName, rowId, 1);
			salesOrderItemModel.setValueAt(rotationNumber, rowId, 2);
			salesOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);
			salesOrderItemModel.setValueAt(casesOrdered.getText(), rowId, 4);
			salesOrderItemModel.setValueAt(bottlesOrdered.getText(), rowId, 5);
			salesOrderItemModel.setValueAt(unitPrice.getText(), rowId, 6);
			salesOrderItemModel.setValueAt(productCaseDuty.getText(), rowId, 7);
			salesOrderItemModel.setValueAt(caseDuty.getText(), rowId, 8);
		}
				
		checkCustomerStockedProducts(products);
	}
	
	/**
	 * The currency symbol depends on the customer, so it is refreshed here. If the lookup fails,
	 * the previous symbol is kept.
	 */
	public void setCustomer(long customerID, boolean addDutyToOrder)
	{
		this.customerID = customerID;
		this.addDutyToOrder = addDutyToOrder;
		
		try
		{
			amountFormat.setCurrencySymbol(getCurrencySymbol());
			amountFormat.setShowCurrencySymbol(true);
		}
		catch (Exception e) {}
	}
	
	public void setWarehouse(long warehouseID)
	{
		this.warehouseID = warehouseID;
	}	
	
	public void save(long salesOrderID) throws Exception
	{
		this.salesOrderID = salesOrderID;
		save();
	}
	
	private void save() throws Exception
	{
		// Ends any edit in progress so the typed value reaches the model before it is saved.
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		
		try
		{		
			salesOrderItemModel.save(true);
		}
		catch (Exception e)
		{
			throw e;
		}

		setColumnSizes();
		setColumnCells();
	}
	
	public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate) throws Exception
	{
		salesOrderItemModel.updateProductTransactions(invoiceNumber, invoiceDate);
	}
	
	public void delete() throws Exception
	{
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		
		int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION)
			return;
		
		int rowId = 0;
		if (salesOrderItemTable.getSelectedRowCount() > 0)
		{
			rowId = salesOrderItemTable.getSelectedRow();
			int[] selectRows = salesOrderItemTable.getSelectedRows();
			
			// Rows are deleted from the highest selected index down, so removing one row never
			// shifts the index of a row still waiting to be deleted. For example, with rows 2 and
			// 5 selected, row 5 goes first and row 2 is still row 2.
			for (int i = salesOrderItemTable.getSelectedRowCount() - 1; i >= 0; i--)
			{
				rowId = selectRows[i];				
				
				try
				{
					salesOrderItemModel.deleteRow(rowId);
				}
				catch (Exception e)
				{
					throw e;
				}
				
				// After each deletion the selection moves to the row above the deleted one, or to
				// row 0 when the first row was removed. Nothing is selected once the table is
				// empty.
				if (salesOrderItemModel.getRowCount() > 0)
				{
					salesOrderItemTable.clearSelection();
					if (rowId == 0)
						salesOrderItemTable.addRowSelectionInterval(0, 0);
					else
						salesOrderItemTable.addRowSelectionInterval(rowId - 1,rowId - 1);
				}
			}
	
			// A failed commit is rolled back and reported in a dialog instead of being thrown, so
			// the caller cannot tell it apart from a successful delete.
			try
			{
				DatabaseManager.commit("db");
			}
			catch (Exception ce)
			{
				try
				{
					DatabaseManager.rollback("db");
				} catch (Exception e) {}
				JOptionPane.showMessageDialog(parentFrame, "Could not commit the transaction\n" + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}	
		}
		else
		{
			throw new Exception("No Row Selected");
		}
	}
	
	public boolean modified()
	{
		return salesOrderItemModel.modified();		
	}
		
	/**
	 * Calls the public no-argument getSalesOrderNumber on the parent by reflection. The parent's
	 * class is not fixed here. A parent without that method throws NoSuchMethodException.
	 */
	private String getSalesOrderNumber() throws Exception
	{
		String salesOrderNumber = null;
		
		try
		{
			Class[] parameterTypes = null;
			Object[] arguments = null;
			
			Method getSalesOrderNumberMethod = parent.getClass().getMethod("getSalesOrderNumber", parameterTypes);
			salesOrderNumber = (String) getSalesOrderNumberMethod.invoke(parent, arguments);	
		}
		catch (NoSuchMethodException e) { throw e; }
		catch (IllegalAccessException e) { throw e; }
		catch (InvocationTargetException e) { throw e; }
		
		return salesOrderNumber;
	}
}
