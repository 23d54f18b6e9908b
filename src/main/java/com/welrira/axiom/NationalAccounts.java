/*
 * Lists national accounts in a read-only table filled by one joined query, and opens the chosen
 * row in a NationalAccountDetails dialog on a double click or Enter. The inner model keeps display
 * rows and a parallel vector of account IDs, so each row index leads to the key used to open, step
 * through and delete records. A header click changes sortColumn and sortDirection and runs find
 * again, which rebuilds the query's order by. nationalAccountAdded, nationalAccountSaved,
 * previousRecord and nextRecord take row indexes into this model and keep the table in step with
 * the record shown.
 */
package com.welrira.axiom;

import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Title:		NationalAccounts
 * Description:	The national accounts screen (Customers > National Accounts): Find lists the national
 *				accounts, a double click or Enter opens one in NationalAccountDetails, Add opens a new
 *				one and Delete removes the selected accounts through NationalAccount.deleteNationalAccount.
 */
class NationalAccounts extends JPanel {

	/**
	 * Table model
	 */
	private NationalAccountsModel nationalAccountsModel = new NationalAccountsModel();

	/**
	 * Results table
	 */
	private JTable nationalAccountsTable = new JTable(nationalAccountsModel);

	/**
	 * Scroll pane containing the results table
	 */
	private JScrollPane nationalAccountsTableScrollPane = new JScrollPane(nationalAccountsTable);

	/**
	 * Column used to sort rows
	 */
	private int sortColumn = 0;

	/**
	 * Direction used to sort rows
	 */
	private String sortDirection = "asc";

	/**
	 * Selected row and the one before it (Enter moves the selection before the key is seen)
	 */
	private int selectedRow = 0;
	/**
	 * getMinSelectionIndex gives -1 when nothing is selected, so either field can hold -1;
	 * nationalAccountDetails turns a negative row into 0.
	 */
	private int previousSelectedRow = 0;

	/**
	 * Constructor
	 */
	NationalAccounts() {
		// The table is configured, with its listeners and renderers, before the scroll pane
		// holding it is placed in the centre of the panel.
		resultsTable();

		setLayout(new BorderLayout(0,10));
		add(nationalAccountsTableScrollPane,BorderLayout.CENTER);
		setBorder(new EmptyBorder(10,5,5,5));
	}

	/*
	 * Create the results table
	 */
	private void resultsTable() {
		// The preferred width of 700 matches the sum of the column widths in setColumnSizes
		// (200+300+150+50).
		nationalAccountsTable.setPreferredScrollableViewportSize(new Dimension(700,165));
		nationalAccountsTable.setShowHorizontalLines(false);
		// Widths and renderers are set on the columns the JTable built from the model, so they are
		// applied again after every full model refresh.
		setColumnSizes();
		setColumnCells();

		/*
		 * Selecting table column headers will cause the column to be sorted
		 */
		JTableHeader th = nationalAccountsTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = nationalAccountsTable.getColumnModel();
				// A click to the right of the last header gives view column -1, and the conversion
				// keeps it as -1, so the check below ignores it.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = nationalAccountsTable.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1) {
					// Clicking the column already sorted ascending flips it to descending; any
					// other click sorts ascending. Example: Name asc, click Name gives desc, click
					// Name again gives asc; from Name desc, clicking Active gives Active asc.
					if (column == sortColumn && sortDirection.equals("asc")) {
						sortDirection = "desc";
					} else {
						sortDirection = "asc";
					}
					sortColumn = column;
					// Sorting is done by the database: find runs the query again with the new
					// order by.
					find();
				}
			}
		});

		nationalAccountsTable.getSelectionModel().addListSelectionListener(e -> {
			previousSelectedRow = selectedRow;
			selectedRow = nationalAccountsTable.getSelectionModel().getMinSelectionIndex();
		});
		nationalAccountsTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// The first click of the double click has already moved the selection, so
					// selectedRow is the row clicked.
					showDetails(selectedRow);
				}
			}
		});
		nationalAccountsTable.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				// keyTyped reports Enter as the newline character, which equals VK_ENTER.
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					showDetails(previousSelectedRow);
				}
			}
		});
	}

	private void showDetails(int row) {
		try {
			// The wait cursor is reset on both paths, and any error from the lookup or the dialog
			// is shown over the main frame.
			nationalAccountsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			nationalAccountDetails(row);
			nationalAccountsTable.setCursor(Cursor.getDefaultCursor());
		} catch (Exception ex) {
			nationalAccountsTable.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Set the column widths
	 */
	private void setColumnSizes() {
		// One width per model column, in model order; the loop runs over widths.length, so this
		// array must not list more entries than the table has columns.
		int[] widths = {200,300,150,50};
		for (int i = 0; i < widths.length; i++) {
			TableColumn column = nationalAccountsTable.getColumnModel().getColumn(i);
			column.setPreferredWidth(widths[i]);
		}
	}

	/*
	 * Set column cell renderers
	 */
	private void setColumnCells() {
		TableCellRenderer headerRenderer = nationalAccountsTable.getTableHeader().getDefaultRenderer();
		// The header renderer is shared by every header cell, so the tooltip and centring apply to
		// all column headers.
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("National accounts");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}
		for (int i = 0; i < nationalAccountsModel.getColumnCount(); i++) {
			MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
			renderer.setToolTipText(nationalAccountsModel.getColumnName(i));
			// Column 3 is Active, which holds only "Yes" or blank, so it is centred.
			renderer.setHorizontalAlignment(i == 3 ? JLabel.CENTER : JLabel.LEFT);
			nationalAccountsTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
	}

	/*
	 * Ensure that the row specified is visible
	 */
	private void scrollRowToVisible(int row) {
		JViewport viewport = nationalAccountsTableScrollPane.getViewport();
		// Moving the viewport to the top-left corner of the row's first cell, spacing included,
		// brings that row to the top of the visible area.
		Rectangle rect = nationalAccountsTable.getCellRect(row,0,true);
		viewport.setViewPosition(rect.getLocation());
	}

	/**
	 * Initialise the screen
	 */
	public void init() {
		// Opening the screen only empties the table; rows appear after find.
		clear();
	}

	/**
	 * Clear the results table
	 */
	public void clear() {
		// JTable treats the model's null change event as a structure change and rebuilds its
		// columns, losing widths and renderers, hence the two calls after it.
		nationalAccountsModel.clear();
		setColumnSizes();
		setColumnCells();
	}

	/**
	 * List the national accounts
	 */
	public void find() {
		try {
			// executeQuery swaps in empty vectors before querying, so after a failure getRowCount
			// is 0 and the "No matching entries found" status follows the error dialog.
			nationalAccountsModel.executeQuery();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		setColumnSizes();
		setColumnCells();
		if (nationalAccountsModel.getRowCount() < 1) {
			Params.navigation.setStatus("No matching entries found");
		} else {
			// Selecting the first row and taking focus lets Enter or the arrow keys work at once.
			nationalAccountsTable.addRowSelectionInterval(0,0);
			nationalAccountsTable.requestFocus();
		}
	}

	/**
	 * Add a new national account
	 */
	public void add() {
		NationalAccountDetails nationalAccountDetails = new NationalAccountDetails(this);
		nationalAccountDetails.add();
	}

	/**
	 * Show the national account on the row
	 */
	public void nationalAccountDetails(int rowID) throws Exception {
		// A negative row, as from an empty selection, falls back to the first row; an empty table
		// opens nothing.
		if (rowID < 0) {rowID = 0;}
		if (nationalAccountsModel.getRowCount() == 0) {return;}

		long nationalAccountID = ((Long)nationalAccountsModel.getKeyValueAt(rowID)).longValue();
		NationalAccountDetails nationalAccountDetails = new NationalAccountDetails(this);
		// Previous is enabled unless this is the first row, and Next unless it is the last.
		// Example: with 5 rows and rowID 4, enablePrevious is true and enableNext is 4 < 4, false.
		nationalAccountDetails.find(rowID,nationalAccountID,rowID > 0,rowID < nationalAccountsModel.getRowCount() - 1);
	}

	/**
	 * Show an added national account in a new row below the selected one
	 */
	public Integer nationalAccountAdded(Long nationalAccountID, String name, String headOffice, String accountManager) throws Exception {
		// The new row goes just below the selected row, or at the top when nothing is selected.
		// Example: with row 2 selected it is inserted at 3 and the rows from 3 on move down by
		// one.
		int rowId = 0;
		if (nationalAccountsTable.getSelectedRowCount() > 0) {
			rowId = nationalAccountsTable.getSelectedRow() + 1;
		}
		// A blank row carrying the key is inserted first, so nationalAccountSaved has cells to
		// fill.
		nationalAccountsModel.addRow(rowId,nationalAccountID);
		nationalAccountSaved(new Integer(rowId),nationalAccountID,name,headOffice,accountManager);
		setColumnSizes();
		setColumnCells();
		nationalAccountsTable.clearSelection();
		nationalAccountsTable.addRowSelectionInterval(rowId,rowId);
		scrollRowToVisible(rowId);
		// The caller receives the row index so that later saves of the same account update this
		// row.
		return new Integer(rowId);
	}

	/**
	 * Show the saved details of a national account on its row
	 */
	public void nationalAccountSaved(Integer rowId, Long nationalAccountID, String name, String headOffice, String accountManager) throws Exception {
		// Columns 0 to 2 are name, head office and account manager, in the order executeQuery
		// builds them.
		nationalAccountsModel.setValueAt(name,rowId.intValue(),0);
		nationalAccountsModel.setValueAt(headOffice,rowId.intValue(),1);
		nationalAccountsModel.setValueAt(accountManager,rowId.intValue(),2);
		// Active is not handed on by the details dialog: read as saved
		java.sql.PreparedStatement statement = DatabaseManager.prepareStatement("db"," select Active from tblNationalAccount where ID = ?");
		statement.setLong(1,nationalAccountID.longValue());
		ResultSet resultSet = statement.executeQuery();
		// An absent row or any Active value other than "T" shows blank, the same mapping
		// executeQuery uses.
		nationalAccountsModel.setValueAt(resultSet.next() && "T".equals(resultSet.getString(1)) ? "Yes" : "",rowId.intValue(),3);
		statement.close();
	}

	/**
	 * Show the national account before the one on the row
	 */
	public void previousRecord(NationalAccountDetails details, Integer rowIdParam) throws Exception {
		// The caller must be on a row above 0. Next stays enabled because the row just left lies
		// after this one.
		int rowId = rowIdParam.intValue() - 1;
		nationalAccountsTable.clearSelection();
		nationalAccountsTable.addRowSelectionInterval(rowId,rowId);
		long nationalAccountID = ((Long)nationalAccountsModel.getKeyValueAt(rowId)).longValue();
		details.find(rowId,nationalAccountID,rowId > 0,true);
	}

	/**
	 * Show the national account after the one on the row
	 */
	public void nextRecord(NationalAccountDetails details, Integer rowIdParam) throws Exception {
		// The caller must be on a row before the last. Previous stays enabled because the row just
		// left lies before this one.
		int rowId = rowIdParam.intValue() + 1;
		nationalAccountsTable.clearSelection();
		nationalAccountsTable.addRowSelectionInterval(rowId,rowId);
		long nationalAccountID = ((Long)nationalAccountsModel.getKeyValueAt(rowId)).longValue();
		details.find(rowId,nationalAccountID,true,rowId < nationalAccountsModel.getRowCount() - 1);
	}

	/**
	 * The results list holds no unsaved changes
	 */
	public void save() throws Exception {
	}

	/**
	 * Delete the selected national accounts
	 */
	public void delete() throws Exception {
		if (nationalAccountsTable.getSelectedRowCount() > 0) {
			int[] selectRows = nationalAccountsTable.getSelectedRows();
			/*
			 * Work backwards through the selection so that as rows are deleted
			 * the indices of the selected rows are preserved
			 */
			for (int i = selectRows.length - 1; i >= 0; --i) {
				int rowId = selectRows[i];
				// Each account is removed from the database before its table row. If a delete
				// throws, the rows already handled, which have higher indexes, are gone and the
				// rest stay listed.
				NationalAccount.deleteNationalAccount(((Long)nationalAccountsModel.getKeyValueAt(rowId)).longValue());
				nationalAccountsModel.deleteRow(rowId);
				if (nationalAccountsModel.getRowCount() > 0) {
					nationalAccountsTable.clearSelection();
					// The row above the one removed is selected, or row 0 when it was the first.
					// Example: selection {1, 3}: deleting 3 selects 2, then deleting 1 selects 0.
					int row = (rowId == 0) ? 0 : rowId - 1;
					nationalAccountsTable.addRowSelectionInterval(row,row);
				}
			}
		} else {
			throw new Exception("No Row Selected");
		}
	}

	/**
	 * The table holds nothing editable, so the list never reports changes.
	 */
	public boolean modified() {
		return false;
	}

	/**
	 * If a national account dialog has been closed then focus this panel
	 */
	public void dialogClosed() {
		requestFocus();
	}

	/**
	 * Table model holding the national accounts found
	 */
	class NationalAccountsModel extends AbstractTableModel {
		/**
		 * The two arrays run in parallel, and sortColumn picks the order by expression. Head
		 * Office sorts by trading name, whatever getCustomerName builds for display.
		 */
		String[] columnNames = {"Name","Head Office","Account Manager","Active"};
		String[] sortColumns = {"tblNationalAccount.Name","tblCustomer.TradingName","tblUser.UserName","tblNationalAccount.Active"};

		/**
		 * rows and keys run in parallel: every insert or removal touches both at the same index,
		 * so getKeyValueAt(i) is the account shown on row i.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Long> keys = new Vector<Long>();

		public void executeQuery() throws Exception {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Long>();
			// Left joins keep accounts that have no head-office customer, address or manager;
			// those columns come back null and are shown as "". The order by text comes only from
			// sortColumns and the two direction values.
			String query = " select tblNationalAccount.ID," +
						   "        tblNationalAccount.Name," +
						   "        tblCustomer.TradingName," +
						   "        tblAddress.Line1," +
						   "        tblAddress.Town," +
						   "        tblAddress.Postcode," +
						   "        tblUser.UserName," +
						   "        tblNationalAccount.Active" +
						   " from   ((tblNationalAccount left join tblCustomer on" +
						   "     tblCustomer.ID = tblNationalAccount.HOCustomerID) left join tblAddress on" +
						   "     tblAddress.ID = tblCustomer.AddressID) left join tblUser on" +
						   "     tblUser.UserID = tblNationalAccount.AccountManager" +
						   " order by " + sortColumns[sortColumn] + " " + sortDirection;
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
				while (resultSet.next()) {
					// values[i] reads result column i + 2, so values 0 to 6 are Name, TradingName,
					// Line1, Town, Postcode, UserName and Active; the ID in column 1 is read
					// separately for keys.
					String[] values = new String[7];
					for (int i = 0; i < values.length; i++) {
						values[i] = resultSet.getString(i + 2);
						values[i] = (values[i] == null) ? "" : values[i].trim();
					}
					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(values[0]);
					// The head office is shown as the NationalAccount panel names it
					newRow.addElement(values[1].equals("") ? "" : Params.getCustomerName(values[1],values[2],values[3],values[4]));
					newRow.addElement(values[5]);
					newRow.addElement(values[6].equals("T") ? "Yes" : "");
					rows.addElement(newRow);
					keys.addElement(new Long(resultSet.getLong(1)));
				}
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// A null event makes the JTable refresh everything, columns included.
			fireTableChanged(null);
		}

		public void clear() {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Long>();
			fireTableChanged(null);
		}

		public void addRow(int rowId, Long nationalAccountID) {
			Vector<Object> newRow = new Vector<Object>();
			for (int i = 0; i < columnNames.length; i++) {
				newRow.addElement("");
			}
			// insertElementAt accepts an index up to the current size, where it appends, and
			// throws beyond it.
			rows.insertElementAt(newRow,rowId);
			keys.insertElementAt(nationalAccountID,rowId);
			fireTableChanged(null);
		}

		public void deleteRow(int rowId) {
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			// A row-deleted event keeps the columns, so widths and renderers survive deletions.
			fireTableRowsDeleted(rowId,rowId);
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return rows.size();
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public Object getKeyValueAt(int aRow) {
			return keys.elementAt(aRow);
		}

		public Object getValueAt(int aRow, int aColumn) {
			return rows.elementAt(aRow).elementAt(aColumn);
		}

		public void setValueAt(Object value, int row, int column) {
			rows.elementAt(row).setElementAt(value,column);
			fireTableCellUpdated(row,column);
		}
	}
}
