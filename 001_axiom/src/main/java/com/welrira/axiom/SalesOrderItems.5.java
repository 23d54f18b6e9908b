package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.DateField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

class SalesOrderItems extends JPanel{
	/**
	 * Static, so every instance shares the same owner frame for its dialogs.
	 */
	private static JFrame parentFrame;
	private long warehouseID;
	private long customerID;
	private SalesOrderItemModel salesOrderItemModel = new SalesOrderItemModel();
	private JTable salesOrderItemTable = new JTable(salesOrderItemModel);
	/**
	 * The stock actions read this stored row, not the table's current selection, so it must be
	 * kept in step with the selection.
	 */
	private int selectedRow;
	private ChooseStockItem chooseStockItem;
	private AmountFieldFormat amountFormat = (AmountFieldFormat) new AmountFieldFormat("###,##0.00", '.', ',', '-',
			true, "", false, false);

	public static void updateAllocationCasesTaken(long warehouseID, long customerID, long productID,
			String orderPlacedDate, int wholeCasesSold, int looseBottlesSold) throws Exception {

		boolean reserveAccount = false;
		int reserveCustomerID = 0;

		String query = " select ReserveAccount," + "        ReserveCustomerID" + " from   tblWarehouse"
				+ " where  ID = " + warehouseID;
		try {
			@SuppressWarnings("static-access")
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next()) {
				String reserveAccountStr = resultSet.getString(1);
				reserveCustomerID = resultSet.getInt(2);
				if (reserveAccountStr != null && reserveAccountStr.equals("T"))
					reserveAccount = true;
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}

		// The warehouse's reserve customer does not count against allocations
		if (reserveAccount && (reserveCustomerID == customerID))
			return;

		LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		try {
			// A missing, empty or unparsable order date falls back to the current date, so the
			// allocation lookup always has a date to compare against.
			if (orderPlacedDate == null || orderPlacedDate.equals(""))
				effectiveDate.setDate(Params.getCurrentDate());
			else
				effectiveDate.setDate(orderPlacedDate);
		} catch (Exception ex) {
			effectiveDate.setDate(Params.getCurrentDate());
		}

		int bottlesPerCase = 0;
		query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
		try {
			@SuppressWarnings("static-access")
			ResultSet bottlesResultSet = DatabaseManager.executeQuery("db_statement3", query);
			if (bottlesResultSet.next())
				bottlesPerCase = bottlesResultSet.getInt(1);
			bottlesResultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}
		// Cases and loose bottles are merged into a fractional case count. For example, 2 cases
		// and 6 bottles at 12 per case give 30 bottles, which is 2.5 cases.
		int totalBottles = (wholeCasesSold * bottlesPerCase) + looseBottlesSold;
		float totalCases = ((float) totalBottles) / bottlesPerCase;

		int allocationID = 0;
		// Picks the newest allocation dated on or before the effective date. If none exists,
		// allocationID stays 0.
		query = " select ID" + " from   tblProductAllocation" + " where  ProductID = " + productID + " and "
				+ "    AllocationDate <= " + effectiveDate.getDBQueryDate() + " order by AllocationDate desc";
		try {
			@SuppressWarnings("static-access")
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
				allocationID = resultSet.getInt(1);
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}

		// CasesTaken is adjusted by a fractional amount. Negative counts reduce it, which is how
		// re-landed stock is handed back.
		String saveStatement = " update tblCustomerProductAllocation" + " set    CasesTaken = CasesTaken + "
				+ totalCases + " where  CustomerID = " + customerID + " and "
				+ "    ProductAllocationID = " + allocationID;

		try {
			DatabaseManager.executeUpdate("db_statement", saveStatement);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}

	}
	
	public void assignStock() throws Exception {
		// Ends any open cell edit so the value being typed is committed before the row is read.
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		if (salesOrderItemTable.getSelectedRowCount() <= 0)
			return;

		// Key columns 0, 1 and 2 hold the item, product and stock item IDs.
		int itemID = (Integer) salesOrderItemModel.getKeyValueAt(selectedRow, 0);
		long productID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 1);
		long stockItemID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 2);
		String rotationNumber = (String) salesOrderItemModel.getValueAt(selectedRow, 2);

		// A non-zero stock item ID means the row is already assigned, and it must not be assigned
		// twice.
		if (stockItemID != 0L)
			throw new Exception("A stock item has already been assigned to the sales order item");
		// Closes any chooser that is still open, so only one is live for this panel.
		if (this.chooseStockItem != null)
			this.chooseStockItem.close();
		this.chooseStockItem = new ChooseStockItem(this, parentFrame, this.customerID, this.warehouseID,
				3, getBackOrder(), itemID, productID);
	}
	
	public void reLandStock() throws Exception {
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		if (salesOrderItemTable.getSelectedRowCount() <= 0)
			return;

		int itemID = (Integer) salesOrderItemModel.getKeyValueAt(selectedRow, 0);
		long productID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 1);
		long stockItemID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 2);
		String rotationNumber = (String) salesOrderItemModel.getValueAt(selectedRow, 2);

		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(amountFormat);
		try {
			caseDuty.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
		} catch (Exception ex2) {
		}
		try {
			// Case duty comes from column 8. If it cannot be parsed, the amount keeps its default.
			caseDuty.setAmount((String) salesOrderItemModel.getValueAt(selectedRow, 8));
		} catch (Exception ex3) {
		}
		LightDateField bestBeforeDate = new LightDateField();
		bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		bestBeforeDate.setDate((String) salesOrderItemModel.getValueAt(selectedRow, 3));
		
		boolean dutyPaid = false;
		// Only a positive case duty pre-ticks the duty paid box in the dialog.
		if (caseDuty.getAmount() > 0)
			dutyPaid = true;
		
		try {
			reLandStock(itemID, stockItemID, productID, rotationNumber, dutyPaid, (float) caseDuty.getAmount(), bestBeforeDate );
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Opens a modal dialog that collects the new rotation details and re-lands part or all of the
	 * selected item.
	 */
	private void reLandStock(final int itemID, final long stockItemID, final long productID, String rotationNo, boolean dutyPd, 
			final float caseDuty, LightDateField bestBeforeDate) throws Exception {
		
		final EscapeDialog dialog = new EscapeDialog(parentFrame, "Re-Land Stock", true);

		final TextField oldRotationNumber = new TextField(8);
		final TextField rotationNumber = new TextField(8);
		final DateField landedAtWarehouseDate = new DateField(8);
		final NumberField wholeCases = new NumberField(5);
		final NumberField looseBottles = new NumberField(5);
		final JCheckBox dutyPaid = new JCheckBox(" Duty paid:", false);
		final AmountField reLandedDutyAmount = new AmountField(5);
		final JButton okay = new JButton("Okay");

		oldRotationNumber.setEditable(false);
		oldRotationNumber.setBackground(Params.noEditColour);
		oldRotationNumber.setText(rotationNo);
		
		landedAtWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		reLandedDutyAmount.setAmountFormat(amountFormat);
		try {
			reLandedDutyAmount.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
		} catch (Exception ex2) {
		}

		dutyPaid.setSelected(dutyPd);

		// The checkbox and both count fields recompute the duty with the same rule. For example,
		// at 24.00 per case and 12 bottles per case, 2 cases and 3 bottles give 48.00 + 3 × 2.00 =
		// 54.00. Unticking the box sets the amount to 0.
		dutyPaid.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				float bottleDuty = 0f;
				String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
				try {
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next()) {
						int bottlesPerCase = resultSet.getInt(1);
						bottleDuty = caseDuty / bottlesPerCase;
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (dutyPaid.isSelected()) {
					reLandedDutyAmount.setAmount((wholeCases.getNumber() * caseDuty) + (looseBottles.getNumber() * bottleDuty));
				} else {
					reLandedDutyAmount.setAmount(0d);
				}
			}
		});

		wholeCases.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				float bottleDuty = 0f;
				String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
				try {
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next()) {
						int bottlesPerCase = resultSet.getInt(1);
						bottleDuty = caseDuty / bottlesPerCase;
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (dutyPaid.isSelected()) {
					reLandedDutyAmount.setAmount((wholeCases.getNumber() * caseDuty) + (looseBottles.getNumber() * bottleDuty));
				} else {
					reLandedDutyAmount.setAmount(0d);
				}
			}
		});

		looseBottles.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				float bottleDuty = 0f;
				String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
				try {
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next()) {
						int bottlesPerCase = resultSet.getInt(1);
						bottleDuty = caseDuty / bottlesPerCase;
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (dutyPaid.isSelected()) {
					reLandedDutyAmount.setAmount((wholeCases.getNumber() * caseDuty) + (looseBottles.getNumber() * bottleDuty));
				} else {
					reLandedDutyAmount.setAmount(0d);
				}
			}
		});

		okay.setMnemonic('O');

		okay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (rotationNumber.getText().equals("")) {
					rotationNumber.requestFocus();
					JOptionPane.showMessageDialog(parentFrame, "Please enter a new rotation number", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					// A duplicate rotation number only triggers a warning. Only an explicit No
					// stops here.
					boolean exists = false;
					String query = " select 0" + " from   tblStockItem" + " where  RotationNumber = '"
							+ rotationNumber.getText().trim().replace("'", "''") + "'";
					try {
						@SuppressWarnings("static-access")
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next()) {
							exists = true;
						}
						resultSet.close();
					} catch (SQLException ex) {
						rotationNumber.requestFocus();
						JOptionPane.showMessageDialog(parentFrame,
								ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					} catch (Exception ex) {
						rotationNumber.requestFocus();
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (exists) {
						rotationNumber.requestFocus();
						int option = JOptionPane.showConfirmDialog(
								parentFrame, "Rotation number " + rotationNumber.getText()
										+ " already exists, do you want to continue?",
								"Duplicate Rotation Number", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.NO_OPTION)
							return;
					}
				}
				if (landedAtWarehouseDate.getText().equals("")) {
					landedAtWarehouseDate.requestFocus();
					JOptionPane.showMessageDialog(parentFrame, "Please enter a landed at warehouse date", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// At least one of cases or bottles must be non-zero.
				if (wholeCases.getNumber() == 0 && looseBottles.getNumber() == 0) {
					wholeCases.requestFocus();
					JOptionPane.showMessageDialog(parentFrame, "Please enter a number of cases and/or bottles", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				LightNumberField casesOrdered = new LightNumberField();
				LightNumberField bottlesOrdered = new LightNumberField();
				try {
					// The ordered cases and bottles come from columns 4 and 5. If either cannot be
					// parsed, it keeps its default.
					casesOrdered.setNumber((String) salesOrderItemModel.getValueAt(selectedRow, 4));
				} catch (Exception ex2) {
				}
				try {
					bottlesOrdered.setNumber((String) salesOrderItemModel.getValueAt(selectedRow, 5));
				} catch (Exception ex2) {
				}
				int bottlesPerCase = 0;
				int totalBottlesOrdered = 0;
				try {
					String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						bottlesPerCase = resultSet.getInt(1);
					resultSet.close();
					// Loose bottles are checked against the whole order expressed in bottles. For
					// example, 3 cases at 12 per case plus 4 bottles allow up to 40. If the lookup
					// fails, the error is shown and the total stays 0, so any loose bottles are
					// then refused.
					totalBottlesOrdered = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				// Whole cases cannot exceed the cases ordered.
				if (wholeCases.getNumber() > casesOrdered.getNumber()) {
					wholeCases.requestFocus();
					JOptionPane.showMessageDialog(parentFrame,
							"The number of cases cannot be greater than " + casesOrdered.getNumber(), "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (looseBottles.getNumber() > totalBottlesOrdered) {
					looseBottles.requestFocus();
					JOptionPane.showMessageDialog(parentFrame,
							"The number of bottles cannot be greater than " + totalBottlesOrdered, "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The duty flag is passed already quoted, as 'T' or 'F'.
				String dutyPaidStr = "'F'";
				if (dutyPaid.isSelected())
					dutyPaidStr = "'T'";
				try {
					// The allocation is given back only after the re-land succeeds. The dialog is
					// disposed only when both calls succeed, so a failure leaves it open with its
					// inputs intact.
					reLandStock(itemID, stockItemID, productID, rotationNumber.getText(), landedAtWarehouseDate, wholeCases.getNumber(), looseBottles.getNumber(), dutyPaidStr, (float)reLandedDutyAmount.getAmount(), bestBeforeDate);
					// Re-landed stock is given back to the customer's allocation
					updateAllocationCasesTaken(warehouseID, customerID, productID, getOrderPlacedDate(),
							wholeCases.getNumber() * -1, looseBottles.getNumber() * -1);
					dialog.dispose();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		dialog.addWindowListener(new WindowAdapter() {
			// Focus starts on the new rotation number, which is the first field the user must fill
			// in.
			public void windowOpened(WindowEvent e) {
				rotationNumber.requestFocus();
			}
		});

		JPanel oldRotationNumberPanel = new JPanel();
		oldRotationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		oldRotationNumberPanel.add(oldRotationNumber);

		JPanel rotationNumberPanel = new JPanel();
		rotationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rotationNumberPanel.add(rotationNumber);

		JPanel landedAtWarehouseDatePanel = new JPanel();
		landedAtWarehouseDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		landedAtWarehouseDatePanel.add(landedAtWarehouseDate);

		JPanel wholeCasesPanel = new JPanel();
		wholeCasesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wholeCasesPanel.add(wholeCases);

		JPanel looseBottlesPanel = new JPanel();
		looseBottlesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		looseBottlesPanel.add(looseBottles);

		JPanel labelsPanel = new JPanel();
		// The label grid and the field grid each have five rows that line up row by row, so a new
		// row must be added to both grids in the same position.
		labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		labelsPanel.add(new JLabel("Old rotation number: "));
		labelsPanel.add(new JLabel("New rotation number: "));
		labelsPanel.add(new JLabel("Landed date: "));
		labelsPanel.add(new JLabel("Number of cases: "));
		labelsPanel.add(new JLabel("Number of bottles: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		fieldsPanel.add(oldRotationNumberPanel);
		fieldsPanel.add(rotationNumberPanel);
		fieldsPanel.add(landedAtWarehouseDatePanel);
		fieldsPanel.add(wholeCasesPanel);
		fieldsPanel.add(looseBottlesPanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 35));

		JPanel dutyPaidPanel = new JPanel();
		dutyPaidPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		dutyPaidPanel.add(dutyPaid);
		dutyPaidPanel.add(new JLabel("             "));
		dutyPaidPanel.add(reLandedDutyAmount);

		Box detailsBox = Box.createVerticalBox();
		detailsBox.add(detailsPanel);
		detailsBox.add(dutyPaidPanel);

		JPanel dialogPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		dialogPanel.setLayout(layout);

		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(detailsBox, constraints);
		dialogPanel.add(detailsBox);

		constraints.insets = new Insets(3, 10, 0, 0);
		layout.setConstraints(okay, constraints);
		dialogPanel.add(okay);

		dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 10));

		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(dialogPanel);
		dialog.pack();

		// The adjusted size is used only to centre the dialog. The dialog itself is not resized. A
		// dialog taller than the screen is placed as if it were half the screen height.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();

		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;

		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		// The dialog is modal, so this call blocks until the dialog is disposed.
		dialog.setVisible(true);
	}
}
