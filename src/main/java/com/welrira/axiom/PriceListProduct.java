/*
 * Shows and edits the dated case prices of the products on one price list, in a Swing table whose
 * inner model reads and writes tblPriceListProduct. An owner loads a list with find(priceListID),
 * writes pending edits with save(priceListID) and asks modified() whether anything is unsaved;
 * showProduct inserts rows for chosen product IDs, and delete removes and commits at once. The
 * model keeps three parallel structures: the shown cell values, the database keys of each row, and
 * the indexes of changed rows, which insert and delete shift together. Currency code, currency
 * symbol and the owner's own save are reached by reflection on the owner object.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel with a strip of add, delete and filter controls above the price table; every dialog it
 * raises is parented to parentFrame.
 */
class PriceListProduct extends JPanel
{

	/**
	 * Owner reached only through reflection: it must expose public no-argument actionSave,
	 * getCurrencyCode and getCurrencySymbol methods, or those calls raise NoSuchMethodException.
	 */
	private Object parent;
	private JFrame parentFrame;

	/**
	 * Table, model and scroll pane are built at field initialisation so the constructor can
	 * configure them before they are laid out.
	 */
	private PriceListProductModel priceListProductModel = new PriceListProductModel();
	private JTable priceListProductTable = new JTable(priceListProductModel);
	private JScrollPane priceListProductTablePane = new JScrollPane(priceListProductTable);

	/**
	 * Read by executeQuery for every fetched row: when currentPrice is selected, only each
	 * product's record in effect today is kept.
	 */
	private JRadioButton currentPrice;
	private JRadioButton allPrices;
	private ButtonGroup showPrice;

	/**
	 * Model column used for ordering, starting on product name ascending; executeQuery maps
	 * columns 0 to 5 to an order by clause, and column 6 adds none, so rows then come in the
	 * database's own order.
	 */
	private int sortColumn = 1;
	private String sortDirection = "asc";

	/**
	 * Filters every select, insert, update and delete the model issues; stays 0 until find(int) or
	 * save(int) sets it.
	 */
	private int priceListID;

	/**
	 * Kept as a field so init can enable or disable it from the delete setting.
	 */
	private JButton deleteButton = new JButton(Images.deleteIcon);
	
	/**
	 * Written by each editor's key listener and reset to null once a Tab has been handled.
	 */
	private KeyEvent lastKeyEvent;

	private ChooseProduct chooseProduct;
	
	/**
	 * Two-decimal format with thousands grouping, applied to every amount field built in this
	 * class.
	 */
	private AmountFieldFormat casePriceFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", true, false);

	/**
	 * Builds the table first, then places the control strip above it and the scroll pane in the
	 * centre.
	 */
	PriceListProduct(
		Object parent,
		JFrame parentFrame
	)
	{

		this.parent = parent;
		this.parentFrame = parentFrame;

		resultsTable();
		
		setLayout(new BorderLayout(0, 5));
		add(setupControlPanel(), "North");
		add(priceListProductTablePane, "Center");

		setBorder(new EmptyBorder(5, 5, 5, 5));

	}

	/**
	 * Builds the left-aligned strip: 22-pixel add and delete buttons, a spacer label, then the two
	 * filter radio buttons.
	 */
	private JPanel setupControlPanel()
	{

		JButton addButton = new JButton(Images.addIcon);

		addButton.setMaximumSize(new Dimension(22, 22));
		addButton.setPreferredSize(new Dimension(22, 22));
		addButton.setToolTipText("Add record");
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				add();
			}
		}
		);

		deleteButton.setMaximumSize(new Dimension(22, 22));
		deleteButton.setPreferredSize(new Dimension(22, 22));
		deleteButton.setToolTipText("Delete record");
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any failure from delete, including "No Row Selected", is shown as an error
				// dialog rather than propagated.
				try { delete(); } catch (Exception ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
			}
		}
		);
		
		currentPrice = new JRadioButton(" Current price", true);
		// Switching the filter reloads from the database through find, without the save prompt the
		// header click offers.
		currentPrice.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				find();
			}
		}
		);
		allPrices = new JRadioButton(" All prices", false);
		allPrices.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				find();
			}
		}
		);
		// The group keeps exactly one of the two filter buttons selected.
		showPrice = new ButtonGroup();
		showPrice.add(currentPrice);
		showPrice.add(allPrices);

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
		controlPanel.add(addButton);
		controlPanel.add(deleteButton);
		controlPanel.add(new JLabel("  "));
		controlPanel.add(currentPrice);
		controlPanel.add(allPrices);

		return controlPanel;

	}

	/**
	 * Sets viewport size, column widths and cell handling, and makes a single click on a header
	 * re-sort the data through a fresh query.
	 */
	private void resultsTable()
	{

		priceListProductTable.setPreferredScrollableViewportSize(new Dimension(760, 400));

		setColumnSizes();
		setColumnCells();

		priceListProductTable.setShowHorizontalLines(false);

		JTableHeader th = priceListProductTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = priceListProductTable.getColumnModel();
				// The click position gives a view column, which is mapped to the model index
				// because sortColumn and the order by clauses use model indexes.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = priceListProductTable.convertColumnIndexToModel(viewColumn);
				// Only single clicks on a real column re-sort; a click past the last column yields
				// -1 and is ignored.
				if (e.getClickCount() == 1 && column != -1) {

					try {
						// Re-sorting reloads from the database and discards unsaved rows, so the
						// user is offered a save first. No goes on to the re-sort; Cancel abandons it.
						if (modified()) { 
							int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE); 
							if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) return;
							if (option == JOptionPane.YES_OPTION) actionSave(); 
						}
						// Clicking the sorted column again flips the direction: with column 1
						// ascending, another click on it gives descending; clicking column 2
						// instead sorts it ascending.
						if (column == sortColumn) {
							if (sortDirection.equals("asc"))
								sortDirection = "desc";
							else
								sortDirection = "asc";
						} else
							sortDirection = "asc";
						sortColumn = column;
						find();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}

				}
			}
		});

	}
	/**
	 * Reapplied after every model reload, because the model's fireTableChanged(null) makes JTable
	 * rebuild its columns from the model and drop these widths.
	 */
	private void setColumnSizes()
	{

		TableColumn column = null;

		column = priceListProductTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(80);		// productCode
		column = priceListProductTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(280);		// productName
		column = priceListProductTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(80);		// startDate
		column = priceListProductTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(80);		// endDate
		column = priceListProductTable.getColumnModel().getColumn(4);
		column.setPreferredWidth(80);		// underBondCasePrice
		column = priceListProductTable.getColumnModel().getColumn(5);
		column.setPreferredWidth(80);		// caseDuty
		column = priceListProductTable.getColumnModel().getColumn(6);
		column.setPreferredWidth(80);		// dutyPaidCasePrice

		JTableHeader header = priceListProductTable.getTableHeader();
		// A 32-pixel header leaves room for the two-line HTML captions of columns 4 and 6.
		header.setPreferredSize(new Dimension(header.getWidth(), 32));

	}

	/**
	 * Installs renderers on all seven columns and editors on the three editable ones (2, 3, 4);
	 * like setColumnSizes it must run again after each full model reload.
	 */
	private void setColumnCells()
	{

		TableCellRenderer headerRenderer = priceListProductTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer)
		{
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Price List Product Prices");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
		}

		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Product code");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		priceListProductTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Product name");
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		priceListProductTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

		DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
		dateRenderer.setToolTipText("Start date");
		dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		priceListProductTable.getColumnModel().getColumn(2).setCellRenderer(dateRenderer);
		
		// The three editors form a Tab ring over the editable columns: Tab goes start date to end
		// date to case price and back to start date, Shift+Tab runs the other way.
		DateTableCellEditor startDateEditor = new DateTableCellEditor();
		startDateEditor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				// VK_TAB equals the tab character, so comparing the key char catches Tab;
				// consuming it keeps the table from moving focus itself before editCell opens the
				// next cell.
				if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB)
				{
					ke.consume();
					if (lastKeyEvent.isShiftDown())
						editCell(priceListProductTable.getSelectedRow(), 4);
					else
						editCell(priceListProductTable.getSelectedRow(), 3);
					lastKeyEvent = null;
				}
			}
		}
		);
		priceListProductTable.getColumnModel().getColumn(2).setCellEditor(startDateEditor);

		dateRenderer = new DateTableCellRenderer();
		dateRenderer.setToolTipText("End date");
		dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		priceListProductTable.getColumnModel().getColumn(3).setCellRenderer(dateRenderer);
		
		DateTableCellEditor endDateEditor = new DateTableCellEditor();
		endDateEditor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB)
				{
					ke.consume();
					if (lastKeyEvent.isShiftDown())
						editCell(priceListProductTable.getSelectedRow(), 2);
					else
						editCell(priceListProductTable.getSelectedRow(), 4);
					lastKeyEvent = null;
				}
			}
		}
		);
		priceListProductTable.getColumnModel().getColumn(3).setCellEditor(endDateEditor);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Under bond case price");
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		priceListProductTable.getColumnModel().getColumn(4).setCellRenderer(renderer);
		
		// Editor for the under bond case price; if the owner has no currency symbol method the
		// exception is swallowed and the format keeps its existing symbol.
		AmountField casePrice = new AmountField();
		casePrice.setAmountFormat(casePriceFormat);
		try
		{
			casePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
		}
		catch (Exception e)
		{
		}
		CellEditor editor = new CellEditor(casePrice);
		// The number of clicks that opens the editor comes from Params.
		editor.setClickCountToStart(Params.editTableCellClickCount);
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB)
				{
					ke.consume();
					if (lastKeyEvent.isShiftDown())
						editCell(priceListProductTable.getSelectedRow(), 3);
					else
						editCell(priceListProductTable.getSelectedRow(), 2);
					lastKeyEvent = null;
				}
			}
		}
		);
		priceListProductTable.getColumnModel().getColumn(4).setCellEditor(editor);

		// Case duty and duty paid price only get renderers: the model marks them read-only and
		// fills them itself.
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Case duty");
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		priceListProductTable.getColumnModel().getColumn(5).setCellRenderer(renderer);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Duty paid case price");
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		priceListProductTable.getColumnModel().getColumn(6).setCellRenderer(renderer);

	}

	/**
	 * Moves the viewport so the row's top-left corner sits at the top; for row 10 the cell
	 * rectangle starts ten row heights down.
	 */
	private void scrollRowToVisible(int row)
	{

		JViewport viewport = priceListProductTablePane.getViewport();
		Rectangle rect = priceListProductTable.getCellRect(row, 0, true);
		viewport.setViewPosition(rect.getLocation());

	}
	/**
	 * Deferred with invokeLater so the new edit starts after the current key event and the
	 * previous editor have finished.
	 */
	private void editCell(final int row, final int column)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				priceListProductTable.editCellAt(row, column);
				priceListProductTable.requestFocus();
				// Date columns use the date editor and the case price column a DefaultCellEditor;
				// focusing the editor's component puts typed keys into it rather than the table.
				if (column == 2 || column == 3)
					((DateTableCellEditor)priceListProductTable.getCellEditor(row, column)).getComponent().requestFocus();
				else
					((DefaultCellEditor)priceListProductTable.getCellEditor(row, column)).getComponent().requestFocus();
			}
		}
		);
	}
	
	/**
	 * Calls the owner's no-argument actionSave; null parameter types and arguments mean an empty
	 * list, and an InvocationTargetException is unwrapped so the owner's own exception reaches the
	 * caller.
	 */
	private void actionSave() throws Exception
	{
		try
		{
			Class<?>[] parameterTypes = null;
			Object[] arguments = null;
			Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
			actionSaveMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException nsme)
		{
			throw nsme;
		}
		catch (java.lang.IllegalAccessException iae)
		{
			throw iae;
		}
		catch (java.lang.reflect.InvocationTargetException ite)
		{
			throw (Exception)ite.getCause();
		}
	}

	/**
	 * Returns the owner's currency code through the same reflection pattern; showProduct and
	 * executeQuery keep case duty only when it is GBP.
	 */
	private String getCurrencyCode() throws Exception
	{
		try
		{
			Class<?>[] parameterTypes = null;
			Object[] arguments = null;
			Method getCurrencyCodeMethod = parent.getClass().getMethod("getCurrencyCode", parameterTypes);
			return (String)getCurrencyCodeMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException nsme)
		{
			throw nsme;
		}
		catch (java.lang.IllegalAccessException iae)
		{
			throw iae;
		}
		catch (java.lang.reflect.InvocationTargetException ite)
		{
			throw (Exception)ite.getCause();
		}
	}

	/**
	 * Returns the owner's currency symbol through reflection; callers swallow its failure and
	 * leave the amount format as it was.
	 */
	private String getCurrencySymbol() throws Exception
	{
		try
		{
			Class<?>[] parameterTypes = null;
			Object[] arguments = null;
			Method getCurrencySymbolMethod = parent.getClass().getMethod("getCurrencySymbol", parameterTypes);
			return (String)getCurrencySymbolMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException nsme)
		{
			throw nsme;
		}
		catch (java.lang.IllegalAccessException iae)
		{
			throw iae;
		}
		catch (java.lang.reflect.InvocationTargetException ite)
		{
			throw (Exception)ite.getCause();
		}
	}

	/**
	 * Enables delete only when Params allows deleting; if that lookup fails the error is shown and
	 * the button stays disabled.
	 */
	public void init()
	{

		boolean deleteRecords = false;
		try
		{
			deleteRecords = Params.deleteRecordsEnabled();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		deleteButton.setEnabled(deleteRecords);

	}

	/**
	 * Empties the model and restores the column layout lost by its full table change.
	 */
	public void clear()
	{
		priceListProductModel.clear();
		setColumnSizes();
		setColumnCells();
	}

	/**
	 * Sets the price list every query filters on, then reloads.
	 */
	public void find(int priceListID)
	{
		this.priceListID = priceListID;
		find();
	}

	/**
	 * Reloads the model, reapplies the layout and selects the first row; a query error is shown
	 * and the method still goes on to the row count check.
	 */
	private void find()
	{

		try
		{
			priceListProductModel.executeQuery();
			setColumnSizes();
			setColumnCells();
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// With no rows the model is emptied and the layout restored, so the table shows an empty
		// grid with its headers.
		if (priceListProductModel.getRowCount() < 1)
		{
			priceListProductModel.clear();
			priceListProductModel.clear();
			setColumnSizes();
			setColumnCells();
		}
		else
		{
			// The reload's full table change has already cleared the selection, so row 0 becomes
			// the only selected row.
			priceListProductTable.addRowSelectionInterval(0, 0);
			priceListProductTable.requestFocus();
		}

	}

	private void add()
	{

		// An open edit is stopped first so its pending value reaches the model before the product
		// chooser opens.
		if (priceListProductTable.isEditing())
		{
			if (priceListProductTable.getCellEditor() instanceof DefaultCellEditor)
				((DefaultCellEditor)priceListProductTable.getCellEditor()).stopCellEditing();
			if (priceListProductTable.getCellEditor() instanceof DateTableCellEditor)
				((DateTableCellEditor)priceListProductTable.getCellEditor()).stopCellEditing();
		}

		chooseProduct = new ChooseProduct(this, parentFrame, ChooseProduct.mode_PRICE_LIST, 0L, 0, 0L, 0);

	}

	/**
	 * Inserts one row per product ID, filling code, name and case duty from tblProduct; each row
	 * is marked modified and keeps a null record key until saved.
	 */
	public void showProduct(Vector<Long> productIDs) throws Exception
	{

		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(casePriceFormat);

		boolean localCcy = false;
		// The owner's currency code is read once per call; the comparison ignores case.
		if (getCurrencyCode() != null && getCurrencyCode().equalsIgnoreCase("GBP"))
			localCcy = true;
		
		for (int i = 0; i < productIDs.size(); i++)
		{

			long productID = productIDs.elementAt(i);
			String productCode = null;
			String productName = null;
			caseDuty.setAmount(0.0);

			String query = " select ProductCode, " +
					"       ProductName, " +
					"       CaseDuty " +
					"from   tblProduct " +
					"where  ID = " + productID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				// A product ID with no tblProduct row still gets a row, with null code and name
				// and zero duty.
				if (resultSet.next())
				{
					productCode = resultSet.getString(1);
					productName = resultSet.getString(2);
					caseDuty.setAmount(resultSet.getFloat(3));
					if (productCode != null) productCode = productCode.trim();
					if (productName != null) productName = productName.trim();
					// Case duty is zeroed for any price list not priced in GBP.
					if (!localCcy) caseDuty.setAmount(0.0);
				}
				resultSet.close();
			}
			catch (java.sql.SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
			}

			// New rows go just below the selected row, or at the top when nothing is selected.
			// With row 3 selected and IDs a and b, a goes to row 4; addRow's full change clears
			// the selection, row 4 is reselected, and b goes to row 5.
			int rowId = 0;
			if (priceListProductTable.getSelectedRowCount() > 0)
			{
				rowId = priceListProductTable.getSelectedRow();
				rowId++;
			}

			priceListProductModel.addRow(rowId);
			// Only the product ID key is set; the record ID key stays null, so checkDBRow reports
			// a new row and save inserts it.
			priceListProductModel.setKeyValueAt(new Long(productID), rowId, 1);
			priceListProductModel.setValueAt(productCode, rowId, 0);
			priceListProductModel.setValueAt(productName, rowId, 1);
			// Case duty is stored through setValueAt, which recomputes duty paid only for column
			// 4, so duty paid stays blank until a case price is entered.
			priceListProductModel.setValueAt(caseDuty.getText(), rowId, 5);

			setColumnSizes();
			setColumnCells();

			priceListProductTable.addRowSelectionInterval(rowId, rowId);
			scrollRowToVisible(rowId);

		}

	}

	public void save(int priceListID) throws Exception
	{
		this.priceListID = priceListID;
		save();
	}

	/**
	 * Stops any open edit so its value is in the model, then writes every modified row; no commit
	 * happens here, unlike delete.
	 */
	private void save() throws Exception
	{

		if (priceListProductTable.isEditing())
		{
			if (priceListProductTable.getCellEditor() instanceof DefaultCellEditor)
				((DefaultCellEditor)priceListProductTable.getCellEditor()).stopCellEditing();
			if (priceListProductTable.getCellEditor() instanceof DateTableCellEditor)
				((DateTableCellEditor)priceListProductTable.getCellEditor()).stopCellEditing();
		}

		try
		{
			priceListProductModel.save();
		}
		catch(Exception e)
		{
			throw e;
		}

		setColumnSizes();
		setColumnCells();

	}

	/**
	 * Deletes the selected rows from the model and the database after confirmation, then commits.
	 */
	private void delete() throws Exception
	{

		if (priceListProductTable.isEditing())
		{
			if (priceListProductTable.getCellEditor() instanceof DefaultCellEditor)
				((DefaultCellEditor)priceListProductTable.getCellEditor()).stopCellEditing();
			if (priceListProductTable.getCellEditor() instanceof DateTableCellEditor)
				((DateTableCellEditor)priceListProductTable.getCellEditor()).stopCellEditing();
		}

		int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION)
			return;

		int rowId = 0;
		if (priceListProductTable.getSelectedRowCount() > 0)
		{
			rowId = priceListProductTable.getSelectedRow();
			int[] selectRows = priceListProductTable.getSelectedRows();
			// Works from the last selected index to the first so earlier indexes stay valid; for
			// selected rows 1 and 3, row 3 is removed before row 1. The index array was read
			// before the loop, so reselecting inside it does not change which rows go.
			for (int i = priceListProductTable.getSelectedRowCount()-1; i >= 0; i --)
			{
				rowId = selectRows[i];
				try
				{
					priceListProductModel.deleteRow(rowId);
				}
				catch(Exception e)
				{
					throw e;
				}
				// After each removal the row above the deleted one, or row 0, is selected, leaving
				// a selection for the next delete.
				if (priceListProductModel.getRowCount() > 0)
				{
					priceListProductTable.clearSelection();
					if (rowId == 0)
						priceListProductTable.addRowSelectionInterval(0, 0);
					else
						priceListProductTable.addRowSelectionInterval(rowId-1, rowId-1);
				}
			}
			try
			{
				// If the commit fails the transaction is rolled back and the error shown, but the
				// rows are already gone from the model.
				DatabaseManager.commit("db");
			}
			catch (Exception ce)
			{
				try
				{
					DatabaseManager.rollback("db");
				}
				catch (Exception re)
				{
				}
				JOptionPane.showMessageDialog(parentFrame, "Could not commit the transaction\n" + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			throw new Exception("No Row Selected");
		}

	}

	/**
	 * True while any row index is recorded as changed since the last load or save.
	 */
	public boolean modified()
	{

		return priceListProductModel.modified();

	}

	public void refresh()
	{
		find();
	}

	/**
	 * Table model over two parallel vectors: rows holds the seven shown values per row and keys
	 * holds the record ID (Integer) and product ID (Long); modifiedRows holds indexes into both
	 * that save must write.
	 */
	class PriceListProductModel extends AbstractTableModel
	{

		String query;
		ResultSet resultSet;
		String[] columnNames =
		{
			"<html><div align=center><small>Product Code</small></div></html>",
			"<html><div align=center><small>Product Name</small></div></html>",
			"<html><div align=center><small>Start Date</small></div></html>",
			"<html><div align=center><small>End Date</small></div></html>",
			"<html><div align=center><small>Under Bond<br>Case Price</small></div></html>",
			"<html><div align=center><small>Case Duty</small></div></html>",
			"<html><div align=center><small>Duty Paid<br>Case Price</small></div></html>"
		};
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		Vector<Integer> modifiedRows = new Vector<Integer>();

		/**
		 * Replaces all three vectors, then rebuilds the rows for the current price list, sort
		 * column and filter; amounts are stored as formatted text, not numbers.
		 */
		public void executeQuery() throws Exception
		{

			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			int ID;
			long productID;
			String productCode, productName;

			LightDateField startDate = new LightDateField();
			LightDateField endDate = new LightDateField();
			LightAmountField underBondCasePrice = new LightAmountField();
			LightAmountField caseDuty = new LightAmountField();
			LightAmountField dutyPaidCasePrice = new LightAmountField();
			startDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			endDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			underBondCasePrice.setAmountFormat(casePriceFormat);
			try
			{
				underBondCasePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception e)
			{
			}
			caseDuty.setAmountFormat(casePriceFormat);
			try
			{
				caseDuty.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception e)
			{
			}
			dutyPaidCasePrice.setAmountFormat(casePriceFormat);
			try
			{
				dutyPaidCasePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception e)
			{
			}

			LightDateField today = new LightDateField();
			today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			today.setDate(Params.getCurrentDate());

			boolean localCcy = false;
			// Case duty counts only for GBP lists; for any other currency it is shown and added as
			// zero.
			if (getCurrencyCode() != null && getCurrencyCode().equalsIgnoreCase("GBP"))
				localCcy = true;
			
			query = " select tblPriceListProduct.ID, " +
				"        tblProduct.ID, " +
				"        tblProduct.ProductCode, " +
				"        tblProduct.ProductName, " +
				"        tblPriceListProduct.StartDate, " +
				"        tblPriceListProduct.EndDate, " +
				"        tblPriceListProduct.CasePrice, " +
				"        tblProduct.CaseDuty " +
				"from   tblPriceListProduct, " +
				"	     tblProduct " +
				"where  tblProduct.ID = tblPriceListProduct.ProductID " +
				"and    tblPriceListProduct.PriceListID = " + priceListID;
			if (sortColumn == 0) query = query + " order by tblProduct.ProductCode " + sortDirection;
			if (sortColumn == 1) query = query + " order by tblProduct.ProductName " + sortDirection;
			if (sortColumn == 2) query = query + " order by tblPriceListProduct.StartDate " + sortDirection;
			if (sortColumn == 3) query = query + " order by tblPriceListProduct.EndDate " + sortDirection;
			if (sortColumn == 4) query = query + " order by tblPriceListProduct.CasePrice " + sortDirection;
			if (sortColumn == 5) query = query + " order by tblProduct.CaseDuty " + sortDirection;
			try
			{
				// Each row's duty paid price is under bond price plus duty: 80.00 and 20.00 give
				// 100.00, while a non-GBP list gives 80.00.
				resultSet = DatabaseManager.executeQuery("db_statement", query);
				while (resultSet.next())
				{
					ID = resultSet.getInt(1);
					productID = resultSet.getLong(2);
					productCode = resultSet.getString(3);
					productName = resultSet.getString(4);
					startDate.setDate(resultSet.getDate(5));
					endDate.setDate(resultSet.getDate(6));
					underBondCasePrice.setAmount(resultSet.getFloat(7));
					caseDuty.setAmount(resultSet.getFloat(8));
					if (productCode != null) productCode = productCode.trim();
					if (productName != null) productName = productName.trim();
					if (!localCcy) caseDuty.setAmount(0.0);

					dutyPaidCasePrice.setAmount(underBondCasePrice.getAmount() + caseDuty.getAmount());

					// For the current-price filter a second query finds, per product, the record
					// started on or before today and not yet ended, preferring the latest start
					// date and then the latest end date; only that record's row is kept.
					if (currentPrice.isSelected())
					{
						long currentID = 0;
						String query2 = " select ID " +
									"from   tblPriceListProduct " +
									"where  PriceListID = " + priceListID + " " +
									"and    ProductID = " + productID + " " +
									"and    StartDate <= " + today.getDBQueryDate() + " " +
									"and    (EndDate is null or EndDate >= " + today.getDBQueryDate() + ") " +
									"order by StartDate desc, EndDate desc";
						// Uses a different statement name from the outer query, whose result set
						// is still being read.
						ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
						if (resultSet2.next())
							currentID = resultSet2.getLong(1);
						resultSet2.close();
						// When no record is in effect today, currentID stays 0 and the product's
						// rows are skipped unless one has ID 0.
						if (ID != currentID) continue;
					}

					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(productCode);
					newRow.addElement(productName);
					// A blank date field becomes a null cell, which save rejects for the start
					// date and allows for the end date.
					if (startDate.getText().equals(""))
						newRow.addElement(null);
					else
						newRow.addElement(startDate.getDate().getTime());
					if (endDate.getText().equals(""))
						newRow.addElement(null);
					else
						newRow.addElement(endDate.getDate().getTime());
					newRow.addElement(underBondCasePrice.getText());
					newRow.addElement(caseDuty.getText());
					newRow.addElement(dutyPaidCasePrice.getText());
					rows.addElement(newRow);
					Vector<Object> newKey = new Vector<Object>();
					newKey.addElement(new Integer(ID));
					newKey.addElement(new Long(productID));
					keys.addElement(newKey);
				}
				resultSet.close();
				try
				{
					// Fires a full table change, which makes JTable rebuild its columns and clear
					// the selection; callers then reapply sizes and cells.
					fireTableChanged(null);
				}
				catch(Exception ex)
				{
				}
			}
			catch (java.sql.SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
			}

		}

		/**
		 * Drops all rows, keys and pending changes without touching the database.
		 */
		public void clear()
		{

			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
			try
			{
				fireTableChanged(null);
			}
			catch(Exception ex)
			{
			}

		}

		/**
		 * Inserts an empty seven-cell row and a two-cell null key at rowId, shifting recorded
		 * indexes at or past it: pending rows 2 and 5 with an insert at 3 become 2 and 6, and 3 is
		 * added.
		 */
		public void addRow(int rowId)
		{

			for (int i = 0; i < modifiedRows.size(); i++)
			{
				int row = modifiedRows.elementAt(i).intValue();
				if (row >= rowId)
					modifiedRows.setElementAt(new Integer(row+1), i);
			}

			Vector<Object> newRow = new Vector<Object>();
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			rows.insertElementAt(newRow, rowId);
			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			newKey.addElement(null);
			keys.insertElementAt(newKey, rowId);

			if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));
			try
			{
				fireTableChanged(null);
			}
			catch(Exception ex)
			{
			}
		}

		/**
		 * Removes a row from the database when it already exists there, then from the model; no
		 * commit happens here.
		 */
		public void deleteRow(int rowId) throws Exception
		{

			try
			{
				if (checkDBRow(rowId))
				{
					int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
					String delete = " delete from tblPriceListProduct " +
							"where  PriceListID = " + priceListID + " " +
							"and    ID = " + ID;
					DatabaseManager.executeUpdate("db_statement", delete);
				}
			}
			catch (java.sql.SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
			}
			catch (Exception e)
			{
				throw e;
			}
			// Drops the row from the pending list and shifts later indexes down: pending 1, 4 and
			// 6 with row 4 deleted become 1 and 5.
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
				modifiedRows.remove(new Integer(rowId));
			for (int i = 0; i < modifiedRows.size(); i++)
			{
				int row = modifiedRows.elementAt(i).intValue();
				if (row > rowId)
					modifiedRows.setElementAt(new Integer(row-1), i);
			}

			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);

			fireTableRowsDeleted(rowId, rowId);

		}

		/**
		 * Writes each pending row as an update when its record exists, otherwise as an insert with
		 * a new ID, and clears the pending list only after every row succeeds.
		 */
		public void save() throws Exception
		{

			int ID;
			long productID;

			String saveStatement = "";

			LightDateField startDate = new LightDateField();
			LightDateField endDate = new LightDateField();
			LightAmountField casePrice = new LightAmountField();
			startDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			endDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			casePrice.setAmountFormat(casePriceFormat);
			try
			{
				casePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception e)
			{
			}
			for (int row = 0; row < modifiedRows.size(); row++)
			{
				int rowId = modifiedRows.elementAt(row).intValue();
				// A missing start date or case price stops the loop with a message; rows already
				// written stay written and the pending list is kept.
				if ((java.util.Date)getValueAt(rowId, 2) == null)
					throw new Exception("Please enter a start date");
				if ((String)getValueAt(rowId, 4) == null || ((String)getValueAt(rowId, 4)).equals(""))
					throw new Exception("Please enter a case price");
				productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				try
				{
					startDate.setDate((java.util.Date)getValueAt(rowId, 2));
				}
				catch (Exception ex)
				{
				}
				try
				{
					endDate.setDate((java.util.Date)getValueAt(rowId, 3));
				}
				catch (Exception ex)
				{
				}
				try
				{
					casePrice.setAmount((String)getValueAt(rowId, 4));
				}
				catch (Exception ex)
				{
				}
				try
				{
					ID = 0;
					if (checkDBRow(rowId))
					{
						ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
						saveStatement = " update tblPriceListProduct " +
								"set    ProductID = " + productID + ", " +
								"       StartDate = " + startDate.getDBDate() + ", " +
								"       EndDate = " + endDate.getDBDate() + ", " +
								"       CasePrice = " + casePrice.getAmount() + " " +
								"where  PriceListID = " + priceListID + " " +
								"and    ID = " + ID;
						try
						{
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
						catch (java.sql.SQLException ex)
						{
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
						}
					}
					else
					{
						try
						{
							// The new ID is stored in the key before inserting, so a later save of
							// this row finds it and updates instead.
							ID = getID();
							setKeyValueAt(new Integer(ID), rowId, 0);
						}
						catch (Exception e)
						{
							throw e;
						}						
						saveStatement = " insert into tblPriceListProduct " +
								"  (PriceListID, " +
								"   ID, " +
								"   ProductID, " +
								"   StartDate, " +
								"   EndDate, " +
								"   CasePrice) " +
								"values (" +
								priceListID + "," +
								ID + "," +
								productID + "," +
								startDate.getDBDate() + "," +
								endDate.getDBDate() + "," +
								casePrice.getAmount() + ")";
						try
						{
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
						catch (java.sql.SQLException ex)
						{
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
						}
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			modifiedRows = new Vector<Integer>();

		}

		/**
		 * True only when the row has a record ID and a matching record exists under the current
		 * price list; rows added by showProduct have a null ID and return false.
		 */
		private boolean checkDBRow(int rowId) throws Exception
		{

			boolean DBrecord = false;
			if (getKeyValueAt(rowId, 0) != null)
			{
				int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
				try
				{
					String query = " select 0 " +
							"from   tblPriceListProduct " +
							"where  PriceListID = " + priceListID + " " +
							"and    ID = " + ID;
					resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						DBrecord = true;
					resultSet.close();
				}
				catch (java.sql.SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
				}
			}
			return DBrecord;

		}

		/**
		 * Next ID is the list's highest ID plus one: highest 7 gives 8, and an empty list, where
		 * MAX gives null and getInt returns 0, gives 1.
		 */
		public int getID() throws Exception
		{
			int ID = 0;
			String query = " select MAX(ID) " +
					"from   tblPriceListProduct " +
					"where  PriceListID = " + priceListID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
					ID = resultSet.getInt(1);
				resultSet.close();
			}
			catch (java.sql.SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
			}
			ID = ID + 1;
			return ID;
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public int getRowCount()
		{
			return rows.size();
		}

		/**
		 * Captions are HTML, with a break splitting the two longest into two lines.
		 */
		public String getColumnName(int column)
		{
			if (columnNames[column] != null)
				return columnNames[column];
			return "";
		}

		/**
		 * Amount columns are Strings because they hold formatted text; dates are java.util.Date,
		 * and save casts them back to that type.
		 */
		public Class getColumnClass(int column)
		{
			if (column == 0) return String.class;
			if (column == 1) return String.class;
			if (column == 2) return java.util.Date.class;
			if (column == 3) return java.util.Date.class;
			if (column == 4) return String.class;
			if (column == 5) return String.class;
			if (column == 6) return String.class;
			return Object.class;
		}

		/**
		 * Only start date, end date and case price are editable, the same three columns the Tab
		 * ring visits.
		 */
		public boolean isCellEditable(int row, int column)
		{
			if (column == 0 || column == 1 || column == 5 || column == 6)
				return false;
			return true;
		}

		public Object getValueAt(int aRow, int aColumn)
		{
			Vector<Object> row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}

		/**
		 * Key column 0 is the price list product record ID, column 1 the product ID.
		 */
		public Object getKeyValueAt(int aRow, int aColumn)
		{
			Vector<Object> key = keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}

		/**
		 * Marks the row modified first, even when the value is unchanged or rejected; a case price
		 * is reformatted, and on a bad entry the error is shown, the editor reopened and the old
		 * value kept.
		 */
		public void setValueAt(Object value, int row, int column)
		{

			if (modifiedRows.indexOf(new Integer(row)) < 0) modifiedRows.addElement(new Integer(row));

			if (column == 4)
			{
				LightAmountField casePrice = new LightAmountField();
				casePrice.setAmountFormat(casePriceFormat);
				try
				{
					casePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
				}
				catch (Exception e)
				{
				}
				try
				{
					casePrice.setAmount((String)value);
					value = casePrice.getText();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					editCell(row, column);
					return;
				}
			}
			Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
			fireTableCellUpdated(row, column);

			// After a case price change, duty paid is recomputed from columns 4 and 5 and set
			// through setValueAt on column 6, which does not recurse again.
			if (column == 4)
			{
				LightAmountField underBondCasePrice = new LightAmountField();
				LightAmountField caseDuty = new LightAmountField();
				LightAmountField dutyPaidCasePrice = new LightAmountField();
				underBondCasePrice.setAmountFormat(casePriceFormat);
				try
				{
					underBondCasePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
				}
				catch (Exception e)
				{
				}
				caseDuty.setAmountFormat(casePriceFormat);
				try
				{
					caseDuty.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
				}
				catch (Exception e)
				{
				}
				dutyPaidCasePrice.setAmountFormat(casePriceFormat);
				try
				{
					dutyPaidCasePrice.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
				}
				catch (Exception e)
				{
				}
				try
				{
					underBondCasePrice.setAmount((String)getValueAt(row, 4));
				}
				catch (Exception ex)
				{
				}
				try
				{
					caseDuty.setAmount((String)getValueAt(row, 5));
				}
				catch (Exception ex)
				{
				}
				dutyPaidCasePrice.setAmount(underBondCasePrice.getAmount() + caseDuty.getAmount());
				setValueAt(dutyPaidCasePrice.getText(), row, 6);
			}

		}

		/**
		 * Changes only the key vector: it neither marks the row modified nor notifies the table.
		 */
		public void setKeyValueAt(Object value, int row, int column)
		{
			Vector<Object> keyRow = keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		public boolean modified()
		{

			if (modifiedRows.isEmpty())
				return false;
			else
				return true;

		}		
		
	}

	/**
	 * Renders dates with the default locale's default date style, top-aligned; the formatter is
	 * created on first use and null shows as blank.
	 */
	class DateRenderer extends DefaultTableCellRenderer
	{
		java.text.DateFormat formatter;
		public DateRenderer()
		{
			setVerticalAlignment(SwingConstants.TOP);
		}
		public void setValue(Object value)
		{
			if (formatter == null)
			{
				formatter = java.text.DateFormat.getDateInstance();
			}
			setText((value == null) ? "" : formatter.format(value));
		}
	}

}
