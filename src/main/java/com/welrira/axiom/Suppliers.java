package com.welrira.axiom;

import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Suppliers screen: the suppliers found through SupplierSearchDetails, opened and added through
 * SupplierDetails and deleted with Supplier.deleteSupplier.
 */

class Suppliers 
							extends JPanel 
							implements KeyListener {
	/**
	 * Table model
	 */
	private SuppliersModel suppliersModel = new SuppliersModel();

	/**
	 * Results table
	 */
	private JTable suppliersTable = new JTable(suppliersModel); 

	/**
	 * Scroll pane containing the results table
	 */
	private JScrollPane suppliersTableScrollPane = new JScrollPane(suppliersTable);
	
	/**
	 * Navigation buttons
	 */
	private JButton navigateBack;
	
	private JButton navigateForward;
	
	/**
	 * Navigation label
	 */
	private JLabel navigateLabel = new JLabel();
	
	/**
	 * Supplier search details
	 */
	private SupplierSearchDetails supplierSearchDetails; 
	
	/**
	 * Where clause defining search criteria
	 */
	private String whereClause = null;
	
	/**
	 * Column used to sort rows
	 */
	private int sortColumn = 0;
	
	/**
	 * Direction used to sort rows
	 */
	private String sortDirection = "asc";
	
	/**
	 * Selected row 
	 */
	private int selectedRow = 0;
	
	/**
	 * Previous selected row 
	 *		- required to get the selected row when enter is pressed
	 */
	private int previousSelectedRow = 0;
	
	/**
	 * Constructor
	 */
	Suppliers() {
		
		/*
		 * Results table
		 */
		resultsTable();
	
		/*
		 * Navigation panel
		 */
		JPanel navigationPanel = setupNavigationPanel();
	
		/*
		 * Main panel
		 */
		setLayout(new BorderLayout(0,10));
		add(suppliersTableScrollPane,BorderLayout.CENTER);
		add(navigationPanel,BorderLayout.SOUTH);
		setBorder(new EmptyBorder(10,5,5,5));
	}

	/*
	 * Create the results table
	 */
	private void resultsTable() {
		/*
		 * Create results table
		 */
		suppliersTable.setPreferredScrollableViewportSize(new Dimension(700,165));
		suppliersTableScrollPane.setPreferredSize(new Dimension(710,220));

		setColumnSizes();
		setColumnCells();
		
		suppliersTable.setShowHorizontalLines(false);
		suppliersTable.setRowHeight(suppliersTable.getRowHeight() * 3);
		
		/*
		 * Selecting table column headers will cause the column to be sorted
		 */
		JTableHeader th = suppliersTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
	 		public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = suppliersTable.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = suppliersTable.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1) {
					if (column == sortColumn) {
						if (sortDirection.equals("asc")) {
							sortDirection = "desc";
						} else {
							sortDirection = "asc";
						}
					} else {
						sortDirection = "asc";
					}
					sortColumn = column;
					supplierSearch();
				}
			}
		});

		suppliersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				previousSelectedRow = selectedRow;
				selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
			}
		});
		suppliersTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						supplierDetails(selectedRow);
						suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		suppliersTable.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        supplierDetails(previousSelectedRow);
                        suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}
	
	/*
	 * Create the navigation panel
	 */
	private JPanel setupNavigationPanel() {
		/*
		 * Navigation buttons
		 */	
		navigateBack = new JButton(Images.backIcon); 
		navigateForward = new JButton(Images.forwardIcon);
		navigateBack.setToolTipText("Previous group of records");
		navigateForward.setToolTipText("Next group of records");
		navigateBack.setPreferredSize(new Dimension(22,22));
		navigateForward.setPreferredSize(new Dimension(22,22));
		navigateBack.setEnabled(false);
		navigateForward.setEnabled(false);
		/*
		 * Navigation label 
		 */
		navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
		navigateLabel.setForeground(Color.black);
		
		navigateBack.addActionListener(new ActionListener() {
			/*
			 * Navigate to the previous set of records
			 */
			public void actionPerformed(ActionEvent ae) {
				try {
					/*
					 * Retrieve and display record set
					 */
					navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					suppliersModel.previousRecordSet();
					navigateBack.setCursor(Cursor.getDefaultCursor());

					setColumnSizes();
					setColumnCells();
					suppliersTable.addRowSelectionInterval(0,0);
					suppliersTable.requestFocus();
					if (suppliersModel.getFirstRecordSetRow() == 1) {
						navigateBack.setEnabled(false);
					} else {
						navigateBack.setEnabled(true);
					}
					if (suppliersModel.getEndOfRecords()) {
						navigateForward.setEnabled(false);
					} else {
						navigateForward.setEnabled(true);
					}
				} catch (Exception e) {
					navigateBack.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});	
		navigateForward.addActionListener(new ActionListener() {
			/*
			 * Navigate to the next set of records
			 */
			public void actionPerformed(ActionEvent ae) {
				try {
					/*
					 * Retrieve and display record set
					 */
					navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					suppliersModel.nextRecordSet();
					navigateForward.setCursor(Cursor.getDefaultCursor());

					setColumnSizes();
					setColumnCells();
					suppliersTable.addRowSelectionInterval(0,0);
					suppliersTable.requestFocus();
					if (suppliersModel.getFirstRecordSetRow() == 1) {
						navigateBack.setEnabled(false);
					} else {
						navigateBack.setEnabled(true);
					}
					if (suppliersModel.getEndOfRecords()) {
						navigateForward.setEnabled(false);
					} else {
						navigateForward.setEnabled(true);
					}
				} catch (Exception e) {
					navigateForward.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});	
	
		JPanel navLabelPanel = new JPanel();
		navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		navLabelPanel.add(navigateLabel);

		JPanel navButtonPanel = new JPanel();
		navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
		navButtonPanel.add(navigateBack);
		navButtonPanel.add(navigateForward);

		JPanel navPanel = new JPanel();
		navPanel.setLayout(new GridLayout(0,2,0,0));
		navPanel.add(navLabelPanel);
		navPanel.add(navButtonPanel);

		return navPanel;
	}
	
	/**
	 * Set the column widths
	 */
	private void setColumnSizes() {
		TableColumn column = null;
		column = suppliersTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(170);
		column = suppliersTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(180);
		column = suppliersTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(250);
		column = suppliersTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(100);
	}

	/*
	 * Set column cell details and renderers
	 */
	private void setColumnCells() {
		TableCellRenderer headerRenderer = suppliersTable.getTableHeader().getDefaultRenderer(); 
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Suppliers");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}

		MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
		MultiLineCellEditor editor = null;
	
		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Supplier name");
		suppliersTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Supplier Name",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						supplierDetails(selectedRow);
						suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        supplierDetails(previousSelectedRow);
                        suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		suppliersTable.getColumnModel().getColumn(0).setCellEditor(editor);

		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Address");
		suppliersTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Address",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						supplierDetails(selectedRow);
						suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        supplierDetails(previousSelectedRow);
                        suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		suppliersTable.getColumnModel().getColumn(1).setCellEditor(editor);

		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Contact details");
		suppliersTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Contact Details",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						supplierDetails(selectedRow);
						suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        supplierDetails(previousSelectedRow);
                        suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		suppliersTable.getColumnModel().getColumn(2).setCellEditor(editor);

		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Supplier type");
		suppliersTable.getColumnModel().getColumn(3).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Supplier Type",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						supplierDetails(selectedRow);
						suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						suppliersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        supplierDetails(previousSelectedRow);
                        suppliersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						suppliersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		suppliersTable.getColumnModel().getColumn(3).setCellEditor(editor);
	}
		
	/*
	 * Ensure that the row specified is visible
	 */
	private void scrollRowToVisible(int row) {
		JViewport viewport = suppliersTableScrollPane.getViewport();

		Rectangle rect = suppliersTable.getCellRect(row,0,true);
	 	viewport.setViewPosition(rect.getLocation());

		Params.frame.repaint();
	}
	
	/**
	 * Show a supplier
	 *
	 * @param			rowID	The selected row
	 * @exception		Exception
	 */
	public void supplierDetails(Integer	rowID) throws Exception {
		supplierDetails(rowID.intValue());
	}

	/**
	 * Show a supplier
	 *
	 * @param			rowID	The selected row
	 * @exception		Exception
	 */
	public void supplierDetails(int rowID) throws Exception {
		/*
		 * If no supplier is highlighted then select supplier 0
		 */
		if (rowID < 0) {rowID = 0;}

		long supplierID = ((Long)suppliersModel.getKeyValueAt(rowID,0)).longValue();

		boolean enablePrevious = true;
		boolean enableNext = true; 

		if (rowID == 0) {
			enablePrevious = false;
		}
		
		if (rowID == suppliersModel.getRowCount() - 1) {
			enableNext = false;
		}

		try {
			/*
			 * Show the supplier details 
			 */		
			SupplierDetails supplierDetails = new SupplierDetails(this);
			supplierDetails.find(rowID,supplierID,enablePrevious,enableNext);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Show the supplier details for an added supplier
	 *
	 * @param	supplierID		Supplier ID
	 * @param	supplierName	Supplier details
	 * @param	address
	 * @param	contactDetails
	 * @param	supplierType
	 * @exception				Exception
	 */
	public Integer supplierAdded(	Long supplierID, 
									String supplierName,
									String address,
									String contactDetails,
									String supplierType) throws Exception {
		/*
		 * Insert a new row into the results table
		 */
		int rowId = 0;
		if (suppliersTable.getSelectedRowCount() > 0) {
			rowId = suppliersTable.getSelectedRow();
			rowId++;
		}
		suppliersModel.addRow(rowId);
		setColumnSizes();
		setColumnCells();

		/*
		 * Update the new row with the supplier details
		 */		
		suppliersModel.setKeyValueAt(supplierID,rowId,0);
		suppliersModel.setValueAt(supplierName,rowId,0);
		suppliersModel.setValueAt(address,rowId,1);
		suppliersModel.setValueAt(contactDetails,rowId,2);
		suppliersModel.setValueAt(supplierType,rowId,3);

		suppliersTable.addRowSelectionInterval(rowId,rowId);
		scrollRowToVisible(rowId);
		
		/*
		 * Save the new supplier details
		 */
		save();
				
		return new Integer(rowId);
	}

	/**
	 * Save the supplier details that have been edited
	 *
	 * @param	rowID			Row in results table
	 * @param	supplierID		Supplier ID
	 * @param	supplierName	Supplier details
	 * @param	address
	 * @param	contactDetails
	 * @param	supplierType
	 * @exception				Exception
	 */
	public void supplierSaved(		Integer rowId, 
									Long supplierID, 
									String supplierName,
									String address,
									String contactDetails,
									String supplierType) throws Exception {
		/*
		 * Update the existing row with the supplier details
		 */
		suppliersModel.setValueAt(supplierName,rowId,0);
		suppliersModel.setValueAt(address,rowId,1);
		suppliersModel.setValueAt(contactDetails,rowId,2);
		suppliersModel.setValueAt(supplierType,rowId,3);
				
		save();
	}

	/**
	 * Show the supplier details for the previous supplier
	 *
	 * @param	details			Supplier details form
	 * @param	rowId			Row in results table
	 * @exception				Exception
	 */
	public void previousRecord(SupplierDetails details,Integer rowIdParam) throws Exception {
		int rowId = rowIdParam.intValue();
		rowId = rowId - 1;

		/*
		 * Select the previous row in the results table and find the supplier
		 */
		suppliersTable.clearSelection();
		suppliersTable.addRowSelectionInterval(rowId,rowId);
		long supplierID = ((Long)suppliersModel.getKeyValueAt(rowId,0)).longValue();
		boolean enablePrevious = true;
		if (rowId == 0) {
			enablePrevious = false;
		}
		details.find(rowId,supplierID,enablePrevious,true);
	}

	/**
	 * Show the supplier details for the next supplier
	 *
	 * @param	details			Supplier details form
	 * @param	rowId			Row in results table
	 * @exception				Exception
	 */
	public void nextRecord(SupplierDetails details,Integer rowIdParam) throws Exception {
		int rowId = rowIdParam.intValue();
		rowId = rowId + 1;
		
		/*
		 * Select the next row in the results table and find the supplier
		 */
		suppliersTable.clearSelection();
		suppliersTable.addRowSelectionInterval(rowId,rowId);
		long supplierID = ((Long)suppliersModel.getKeyValueAt(rowId,0)).longValue();
		boolean enableNext = true;
		if (rowId == suppliersModel.getRowCount() - 1) {
			enableNext = false;
		}
		details.find(rowId,supplierID,true,enableNext);
	}
	
	public void keyPressed(KeyEvent ke) {
	}

	public void keyTyped(KeyEvent ke) {
		if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
			Params.navigation.actionFind();
		}
	}
		
	public void keyReleased(KeyEvent ke) {
	}

	/**
	 * Initialise the entity as it is loaded
	 */
	public void init() {
		clear();
	}
	
	/**
	 * Clear the results table
	 */
	public void clear() {
		whereClause = null;
		suppliersModel.clear();
		setColumnSizes();
		setColumnCells();
		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
	}
		
	/**
	 * Show the supplier search panel
	 */
	public void find() {
		if (supplierSearchDetails == null) {
			supplierSearchDetails = new SupplierSearchDetails(this);
		}
		supplierSearchDetails.show();
	}

	/**
	 * Search the database using whereClause
	 * 
	 * @param	whereClause		Query where clause 
	 */
	public void supplierSearch(String whereClause) {
		this.whereClause = whereClause;
		supplierSearch();
	}
		
	/**
	 * Search the database to retrieve suppliers
	 */
	public void supplierSearch() {

		/*
		 * Set the cursor to the WAIT cursor whilst the search is performed 
		 */
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		suppliersTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		/*
		 * Execute the search and display the results
		 */
		try {
			suppliersModel.executeQuery();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		setColumnSizes();
		setColumnCells();
		if (suppliersModel.getRowCount() < 1) {
			suppliersModel.clear();
			suppliersModel.clear();
			setColumnSizes();
			setColumnCells();
			navigateBack.setVisible(false);
			navigateForward.setVisible(false);
			navigateLabel.setVisible(false);
			Params.navigation.setStatus("No matching entries found");
		} else {
			suppliersTable.addRowSelectionInterval(0,0);
			suppliersTable.requestFocus();
			navigateBack.setVisible(true);
			navigateForward.setVisible(true);
			navigateLabel.setVisible(true);
			navigateBack.setEnabled(false);
			navigateForward.setEnabled(!suppliersModel.getEndOfRecords());
		}

		/*
		 * Set the cursors back to the default
		 */
		Params.frame.setCursor(Cursor.getDefaultCursor());
		setCursor(Cursor.getDefaultCursor());
		suppliersTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Add a new supplier
	 */
	public void add() {
		/*
		 * Ensure that any active edits are stopped
		 */
		if (suppliersTable.isEditing()) {
			if (suppliersTable.getCellEditor() instanceof DefaultCellEditor) {	
				((DefaultCellEditor)suppliersTable.getCellEditor()).stopCellEditing();
			}
			if (suppliersTable.getCellEditor() instanceof MultiLineCellEditor) {
				((MultiLineCellEditor)suppliersTable.getCellEditor()).stopCellEditing();
			}
		}

		SupplierDetails supplierDetails = new SupplierDetails(this);
		supplierDetails.add();
	}
			
	/**
	 * Save changes made to suppliers - the results list holds no unsaved changes
	 *
	 * @exception	Exception
	 */
	public void save() throws Exception {
	}
	
	/**
	 * Delete supplier(s)
	 * @exception	Exception
	 */
	public void delete() throws Exception {
		/*
		 * Ensure that any active edits are stopped
		 */
		if (suppliersTable.isEditing()) {
			if (suppliersTable.getCellEditor() instanceof DefaultCellEditor) {	
				((DefaultCellEditor)suppliersTable.getCellEditor()).stopCellEditing();
			}
			if (suppliersTable.getCellEditor() instanceof MultiLineCellEditor) {
				((MultiLineCellEditor)suppliersTable.getCellEditor()).stopCellEditing();
			}
		}
				
		/*
		 * Find the selected rows
		 */
		int rowId = 0;
		if (suppliersTable.getSelectedRowCount() > 0) {
			rowId = suppliersTable.getSelectedRow();
			/*
			 * Attempt to delete all of the selected suppliers
			 * in the supplier list  
			 */
			int[] selectRows = suppliersTable.getSelectedRows();
			
			/*
			 * Work backwards through the selection so that as
			 * rows are deleted the indices of the selected rows
			 * are preserved  
			 */
			for (int i = suppliersTable.getSelectedRowCount() - 1;i >= 0;--i) { 
				rowId = selectRows[i]; 
				try {
					suppliersModel.deleteRow(rowId);
				} catch (Exception e) {
					throw e;
				}
				
				if (suppliersModel.getRowCount() > 0) {
					suppliersTable.clearSelection();
					if (rowId == 0) {
						suppliersTable.addRowSelectionInterval(rowId,rowId);
					} else {
						suppliersTable.addRowSelectionInterval(rowId - 1,rowId - 1);
					}
				} else {
				}
			}
		} else {
			throw new Exception("No Row Selected");
		}
	}
		
	public boolean modified() {
		return false;
	}

	/**
	 * If a supplier dialog has been closed then focus this panel
	 */
	public void dialogClosed() {
		requestFocus();
	}
	
	public void refreshRows() throws Exception {
	}

	/**
	 * Table model contains the results from a supplier search
	 *
	 */
	class SuppliersModel extends AbstractTableModel {
		String[] columnNames = {"Name",
								"Address",
								"Contact Details",
								"Type"};

		/*
		 * Recordset rows
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
	
		/*
		 * Record keys
		 */
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		
		/*
		 * Navigation information
		 */
		boolean endOfRecords = false;		/* End of the recordset reached	*/
		int firstRecordSetRow = 1;			/* The first row of the record set */
		int lastRecordSetRow = 0;			/* The last row of the record set */
		int numRecords = 0;					/* Total number of records */
		int numCurrentSetRows = 0;			/* Number of rows in the current set */
		int numRecordSetRows = Params.tableRecordSetSize;			/* Number of rows in a set */
		
		String query;
		String countQuery;
		
		ResultSet resultSet;

		public SuppliersModel() {
			super();
		}
		
		/**
		 * Retrieve the suppliers using the search criteria previously defined in whereClause
		 *
		 * @exception	Exception	Database error
		 */
		public void executeQuery() throws Exception {
			query = " select tblSupplier.ID," +
					"\t     tblSupplier.Name," +
					"        tblAddress.Line1," +
					"        tblAddress.Line2," +
					"        tblAddress.Line3," +
					"        tblAddress.Town," +
					"        tblAddress.County," +
					"        tblAddress.Postcode," +
					"        tblAddress.Country," +
					"\t     tblSupplier.Telephone," +
					"\t     tblSupplier.Fax," +
					"\t     tblSupplier.EmailAddress," +
	                "\t     tblSupplier.SupplierType" +
	                " from   tblSupplier left join" +
	                " tblAddress on" +
	                "     tblAddress.ID = tblSupplier.AddressID";

			countQuery = " select count(*)" +
                    	 " from   tblSupplier left join" +
                    	 " tblAddress on" +
                    	 "     tblAddress.ID = tblSupplier.AddressID";

			if (whereClause != null) {
				query = query + whereClause;
				countQuery = countQuery + whereClause; 
			}

			if (sortColumn == 0) {
				query = query + " order by tblSupplier.Name " + sortDirection;
			}
			if (sortColumn == 1) {
				query = query + " order by tblAddress.Line1 " + sortDirection;
			}
			if (sortColumn == 3) {
				query = query + " order by tblSupplier.SupplierType " + sortDirection;
			}

			/*
			 * Retrieve the number of records in the recordset
			 */
			try {
				getNumRecords();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			}

			/*
			 * Retrieve the first records 
			 */
			firstRecordSetRow = 1;		
			lastRecordSetRow = 0;
			endOfRecords = false;		
			try {
				nextRecordSet();
			} catch (Exception e) {
				throw e;
			}
		}
		
		/**
		 * Retrieve the total number of records in the recordset
		 *
		 * @exception	Exception	Database error
		 */
		public void getNumRecords() throws Exception {
			try {
				resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
				if (resultSet.next()) 
					numRecords = resultSet.getInt(1);
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		/**
		 * Retrieve the next set of records in the recordset
		 *
		 * @exception	Exception	Database error
		 */
		public void nextRecordSet() throws Exception {			/* Move forward through the record set		*/
			if (endOfRecords) return;							/* If at the end of the records				*/
			if (!Params.navigation.saveModifications()) return;	/* Ensure any modifications have been saved	*/
			
			/*
			 * Instantiate a new row vector to hold the query results
			 */
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
	
			/*
			 * Execute the query
			 */
			try {
				resultSet = DatabaseManager.executeQuery("db_statement",query);
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
				
			/*
			 * Step to the last record of the last set retrieved
			 */
			if (lastRecordSetRow > 0) {
				firstRecordSetRow = 1;
				while (firstRecordSetRow <= lastRecordSetRow) {
					resultSet.next();
					++firstRecordSetRow;
				}
			}
			
			/*
			 * Load the next defined number of records
			 */
			try {
				loadRecordSet();
			} catch (Exception e) {
				throw e;
			}

			resultSet.close();
		}

		/**
		 * Retrieve the previous set of records in the recordset
		 *
		 * @exception	Exception	Database error
		 */
		public void previousRecordSet() throws Exception {		/* Move backward through the record set		*/
			if (firstRecordSetRow == 1) return;					/* If at the start of the records			*/
			if (!Params.navigation.saveModifications()) return;	/* Ensure any modifications have been saved	*/

			/*
			 * Instantiate a new row vector to hold the query results
			 */
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();

			/*
			 * Execute the query
			 */
			try {
				resultSet = DatabaseManager.executeQuery("db_statement",query);
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			/*
			 * Step to the last record before the previous set
			 */
			if (firstRecordSetRow > 1) {
				endOfRecords = false;
				firstRecordSetRow = 1;
				while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
					resultSet.next();
					++firstRecordSetRow;
				}
				lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
				if (lastRecordSetRow < 0) lastRecordSetRow = 0;
			}

			/*
			 * Load the next defined number of records
			 */
			try {
				loadRecordSet();
			} catch (Exception e) {
				throw e;
			}
			
			resultSet.close();
		}
		
		private void loadRecordSet() throws Exception {
			long ID;
			int supplierTypeID;
			String supplierName,
				   addressLine1,
				   addressLine2,
				   addressLine3,
				   addressTown,
				   addressCounty,
				   addressPostcode,
				   addressCountry,
				   phoneNumber,
				   faxNumber,
				   emailAddress;
			
			/*
			 * Load the required number of records from the result set
			 */
			numCurrentSetRows = 0;
			for (int row = 0; row < numRecordSetRows; ++row) {
				if (resultSet.next()) {
					ID = resultSet.getLong(1);	 					// tblSupplier.ID
					supplierName = resultSet.getString(2);			// tblSupplier.Name
					addressLine1 = resultSet.getString(3);			// tblAddress.Line1
					addressLine2 = resultSet.getString(4);			// tblAddress.Line2
					addressLine3 = resultSet.getString(5);			// tblAddress.Line3
					addressTown = resultSet.getString(6);			// tblAddress.Town
					addressCounty = resultSet.getString(7);			// tblAddress.County
					addressPostcode = resultSet.getString(8);		// tblAddress.Postcode
					addressCountry = resultSet.getString(9);		// tblAddress.Country
					phoneNumber = resultSet.getString(10);			// tblSupplier.Telephone
					faxNumber = resultSet.getString(11);			// tblSupplier.Fax
					emailAddress = resultSet.getString(12);			// tblSupplier.EmailAddress
					supplierTypeID = resultSet.getInt(13);			// tblSupplier.SupplierType
					
					/*
					 * Name
					 */
					if (supplierName != null) 
						supplierName = supplierName.trim();
					else
						supplierName = "";
					
					/*
					 * Address
					 */
					if (addressLine1 != null) if (!addressLine1.equals(""))	addressLine1 = addressLine1.trim();
					if (addressLine2 != null) if (!addressLine2.equals(""))	addressLine2 = addressLine2.trim();
					if (addressLine3 != null) if (!addressLine3.equals("")) addressLine3 = addressLine3.trim();
					if (addressTown != null) if (!addressTown.equals(""))	addressTown = addressTown.trim();
					if (addressCounty != null) if (!addressCounty.equals("")) addressCounty = addressCounty.trim();
					if (addressPostcode != null) if (!addressPostcode.equals("")) addressPostcode = addressPostcode.trim();
					if (addressCountry != null) if (!addressCountry.equals("")) addressCountry = addressCountry.trim();
					String address = Params.formatAddress(addressLine1,addressLine2,addressLine3,addressTown,addressCounty,addressPostcode,addressCountry);
					
					/*
					 * Contact details
					 */
					String contactDetails = "";
					if (phoneNumber != null) {
						phoneNumber = phoneNumber.trim();
						if (!phoneNumber.equals("")) {
							if (!contactDetails.equals("")) {
								contactDetails = contactDetails + "\n";
							}
							contactDetails = contactDetails + "Phone: " + phoneNumber;
						}
					}
					if (faxNumber != null) {
						faxNumber = faxNumber.trim();
						if (!faxNumber.equals("")) {
							if (!contactDetails.equals("")) {
								contactDetails = contactDetails + "\n";
							}
							contactDetails = contactDetails + "Fax:       " + faxNumber;
						}
					}
					if (emailAddress != null) {
						emailAddress = emailAddress.trim();
						if (!emailAddress.equals("")) {
							if (!contactDetails.equals("")) {
								contactDetails = contactDetails + "\n";
							}
							contactDetails = contactDetails + "Email:   " + emailAddress;
						}
					}
					
					/*
					 * Supplier type - the stored type is the position in Supplier.supplierTypes
					 */
					String supplierType = "";
					if (supplierTypeID > 0 && supplierTypeID < Supplier.supplierTypes.length) {
						supplierType = Supplier.supplierTypes[supplierTypeID];
					}
					
					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(supplierName);
					newRow.addElement(address);
					newRow.addElement(contactDetails);
					newRow.addElement(supplierType);
					
					rows.addElement(newRow);
					
					/*
					 * Create the key vector 
					 */
					Vector<Object> newKey = new Vector<Object>();
					newKey.addElement(new Long(ID));
					
					keys.addElement(newKey);
					
					/*
					 * Increment the number of records retrieved
					 */
					++numCurrentSetRows;
					++lastRecordSetRow;
				} else { 
					endOfRecords = true;
					break;
				}
			}
			if (!endOfRecords && !resultSet.next()) {
				endOfRecords = true;
			}
			
			try {
				fireTableChanged(null);
			} catch (Exception e) {
			}
			
			/*
			 * Label the navigation panel with the record set information 
			 */
			navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
		}

		/**
		 * Clear the results table
		 */
		public void clear() {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			try {
				fireTableChanged(null);
			} catch (Exception e) {
			}
		}

		/**
		 * Add a new row at position rowId in the results table
		 * to allow a new supplier to be added
		 *
		 * @param	rowId	The position of the new row in the results table
		 */
		public void addRow(int rowId) {
			Vector<Object> newRow = new Vector<Object>();
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			rows.insertElementAt(newRow,rowId);
		
			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			keys.insertElementAt(newKey,rowId);
			try {
				fireTableChanged(null);
			} catch (Exception e) {
			}
		}		

		/**
		 * Delete a supplier
		 *
		 * @param	rowId	The position of the supplier to be deleted in the results table
		 */
		public void deleteRow(int rowId) throws Exception {
			try {
				if (checkDBRow(rowId)) {
					long supplierID = ((Long)getKeyValueAt(rowId,0)).longValue();
					try {
						Supplier.deleteSupplier(supplierID);
					} catch (Exception ex) {
						throw ex;
					}
					--lastRecordSetRow;
					--numCurrentSetRows;
					--numRecords;
				}
			} catch (Exception e) {
				throw e;
			}

			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			fireTableRowsDeleted(rowId,rowId);
		}
		
		/**
		 * Check if row is a database row
		 *
		 * @return	true - row value correspond to row value in database
		 */
		private boolean checkDBRow(int rowId) throws Exception {
			boolean DBrecord = false;
			if (getKeyValueAt(rowId,0) != null) {
				long supplierID = ((Long)getKeyValueAt(rowId,0)).longValue();
				try {
					PreparedStatement checkStatement = DatabaseManager.prepareStatement("db"," select 0 from tblSupplier where ID = ?");
					checkStatement.setLong(1,supplierID);
					resultSet = checkStatement.executeQuery();
					if (resultSet.next()) {
						DBrecord = true;
					}
					checkStatement.close();
				} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}
			return DBrecord;
		}
	
		/**
		 * Return the first row of the current set of	
		 * records returned from the query
		 */
		public int getFirstRecordSetRow() {
			return firstRecordSetRow;
		}	

		/**
		 * Return the last row of the current set of	
		 * records returned from the query
		 */
		public int getLastRecordSetRow() {
			return lastRecordSetRow;
		}
	
		/**
		 * Return the total number of records in the recordset
		 */
		public int getNumRecordSetRows() {
			return numRecords;
		}

		/**
		 * Return true if at the end of the records in the recordset 
		 */
		public boolean getEndOfRecords() {
			return endOfRecords;
		}

		/**
		 * Return the number of columns in the table model 
		 */
		public int getColumnCount() {
			return columnNames.length;
		}
		
		/**
		 * Return the number of rows in the table model 
		 */
		public int getRowCount() {
			return rows.size();
		}
		
		/**
		 * Return the name of columnn 
		 */
		public String getColumnName(int column) {
			if (columnNames[column] != null) {return columnNames[column];}
			return "";
		}

		/**
		 * Return the data type of columnn 
		 */
		public Class getColumnClass(int column) {
			if (column == 0) {return String.class;}
			if (column == 1) {return String.class;}
			if (column == 2) {return String.class;}
			if (column == 3) {return String.class;}
		    return Object.class;
		}
	
		/**
		 * Return if the table cell is editable
		 *
		 * @return	true - location is editable
		 */
		public boolean isCellEditable(int row, int column) {
			return true;
		}
		
		/**
		 * Return the key value at location (aRow,aColumn) in the table model 
		 */
		public Object getKeyValueAt(int aRow, int aColumn) {
			Vector<Object> key = keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}
		
		/**
		 * Return the value at location (aRow,aColumn) in the table model 
		 */
		public Object getValueAt(int aRow, int aColumn) {
			Vector<Object> row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}
		
		/**
		 * Set the key value at location (row,column) to value
		 */
		public void setKeyValueAt(Object value, int row, int column) {
			Vector<Object> keyRow = keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		/**
		 * Set the value at location (row,column) to value
		 */
		public void setValueAt(Object value, int row, int column) {
			Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value,column);
			fireTableCellUpdated(row,column);
		}
				
	}
}
