package com.welrira.axiom;

import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
 * Customer search panel
 */
 
class Customers 
							extends JPanel 
							implements KeyListener {
	/**
	 * Table model
	 */
	private CustomersModel customersModel = new CustomersModel();

	/**
	 * Results table
	 */
	private JTable customersTable = new JTable(customersModel); 

	/**
	 * Scroll pane containing the results table
	 */
	private JScrollPane customersTableScrollPane = new JScrollPane(customersTable);
	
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
	 * Customer search details
	 */
	private CustomerSearchDetails customerSearchDetails; 
	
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
	 * Last keyboard event
	 */
	private KeyEvent lastKeyEvent;
	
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
	 * Email customer button
	 */
	private JButton emailCustomer = new JButton("Email");

	/**
	 * Mail customer button
	 */
	private JButton customerLetter = new JButton("Letter");

	/**
	 * Address labels button
	 */
	private JButton addressLabel = new JButton("Labels");

	/**
	 * Export to Excel button
	 */
	private JButton exportToExcel = new JButton("Export",Images.excelIcon);

	/**
	 * Export to CSV button
	 */
	private JButton exportToCSV = new JButton("Export",Images.csvIcon);
	
	/**
	 * Contact position combo box 
	 */
	private JComboBox contactPosition = new JComboBox();
	
	/**
	 * Exclude contact position combo box 
	 */
	private JComboBox excludeContactPosition = new JComboBox();
	
	/**
	 * Vector containing a list of contact position IDs
	 */
	private Vector<Integer> contactPositionIDs = new Vector<Integer>();
	
	/**
	 * Vector containing a list of contact position names
	 */
	private Vector<String> contactPositionNames = new Vector<String>();
	
	/**
	 * Vector containing a list of exclude contact position IDs
	 */
	private Vector<Integer> excludeContactPositionIDs = new Vector<Integer>();
	
	/**
	 * Vector containing a list of exclude contact position names
	 */
	private Vector<String> excludeContactPositionNames = new Vector<String>();

	/**
	 * Constructor
	 */
	Customers() {
		
		/*
		 * Search Panel
		 */
		JPanel contactPanel = setupContactPanel();
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(contactPanel,BorderLayout.NORTH);
		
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
		add(topPanel,BorderLayout.NORTH);
		add(customersTableScrollPane,BorderLayout.CENTER);
		add(navigationPanel,BorderLayout.SOUTH);
		setBorder(new EmptyBorder(10,5,5,5));
	}

	/*
	 * Setup the search panel
	 */
	private JPanel setupContactPanel() {
		/*
		 * UI Components
		 */
		emailCustomer.setFont(emailCustomer.getFont().deriveFont(11f));
		emailCustomer.setPreferredSize(new Dimension(70,21));
		emailCustomer.setToolTipText("Email all selected customers");
		emailCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					emailCustomer();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		customerLetter.setFont(customerLetter.getFont().deriveFont(11f));
		customerLetter.setPreferredSize(new Dimension(70,21));
		customerLetter.setToolTipText("Write a letter to all selected customers");
		customerLetter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					customerLetter();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		addressLabel.setFont(addressLabel.getFont().deriveFont(11f));
		addressLabel.setPreferredSize(new Dimension(80,22));
		addressLabel.setToolTipText("Print address labels for all selected customers");
		addressLabel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					addressLabels();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	
		contactPosition.setEditable(false);
		contactPosition.setBackground(Color.white);
		contactPosition.setFont(contactPosition.getFont().deriveFont(Font.PLAIN));
		contactPosition.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (contactPosition.getSelectedIndex() > 0) {
					int contactPositionID = getContactPositionID((String)contactPosition.getSelectedItem());
					if (contactPositionID == -1) {
						excludeContactPosition.setEnabled(true);
					} else {
						excludeContactPosition.setSelectedIndex(0);
						excludeContactPosition.setEnabled(false);
					}
				} else {
					if (excludeContactPosition.getSelectedIndex() > 0) {
						excludeContactPosition.setSelectedIndex(0);										
					}
					excludeContactPosition.setEnabled(false);
				}
			}
		});

		excludeContactPosition.setEditable(false);
		excludeContactPosition.setBackground(Color.white);
		excludeContactPosition.setFont(excludeContactPosition.getFont().deriveFont(Font.PLAIN));
		excludeContactPosition.setEnabled(false);

		exportToExcel.setFont(exportToExcel.getFont().deriveFont(11f));
		exportToExcel.setPreferredSize(new Dimension(80,22));
		exportToExcel.setToolTipText("Export the selected customers to Excel");
		exportToExcel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ExportCustomersToExcel(whereClause,sortColumn,sortDirection,getContactPositionID((String)contactPosition.getSelectedItem()),getExcludeContactPositionID((String)excludeContactPosition.getSelectedItem()));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		exportToCSV.setFont(exportToCSV.getFont().deriveFont(11f));
		exportToCSV.setPreferredSize(new Dimension(80,22));
		exportToCSV.setToolTipText("Export the selected customers to csv");
		exportToCSV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ExportCustomersToCSV(whereClause,sortColumn,sortDirection,getContactPositionID((String)contactPosition.getSelectedItem()),getExcludeContactPositionID((String)excludeContactPosition.getSelectedItem()));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		/*
		 * Contact panel
		 */
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
		filterPanel.add(emailCustomer);
		filterPanel.add(customerLetter);
		filterPanel.add(addressLabel);
		filterPanel.add(new JLabel("  Contact position:"));
		filterPanel.add(contactPosition);
		filterPanel.add(new JLabel("  Exclude: "));
		filterPanel.add(excludeContactPosition);
		filterPanel.add(new JLabel("  "));
		filterPanel.add(exportToExcel);
		filterPanel.add(new JLabel("  "));
		filterPanel.add(exportToCSV);
		
		return filterPanel;

	}

	/*
	 * Create the results table
	 */
	private void resultsTable() {
		/*
		 * Create results table
		 */
		customersTable.setPreferredScrollableViewportSize(new Dimension(700,165));
		customersTableScrollPane.setPreferredSize(new Dimension(710,220));

		setColumnSizes();
		setColumnCells();
		
		customersTable.setShowHorizontalLines(false);
		customersTable.setRowHeight(customersTable.getRowHeight() * 3);
		
		/*
		 * Selecting table column headers will cause the column to be sorted
		 */
		JTableHeader th = customersTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
	 		public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = customersTable.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = customersTable.convertColumnIndexToModel(viewColumn);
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
					customerSearch();
				}
			}
		});

		customersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				previousSelectedRow = selectedRow;
				selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
			}
		});
		customersTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						customerDetails(selectedRow);
						customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		customersTable.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        customerDetails(previousSelectedRow);
                        customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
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
					customersModel.previousRecordSet();
					navigateBack.setCursor(Cursor.getDefaultCursor());

					setColumnSizes();
					setColumnCells();
					customersTable.addRowSelectionInterval(0,0);
					customersTable.requestFocus();
					if (customersModel.getFirstRecordSetRow() == 1) {
						navigateBack.setEnabled(false);
					} else {
						navigateBack.setEnabled(true);
					}
					if (customersModel.getEndOfRecords()) {
						navigateForward.setEnabled(false);
					} else {
						navigateForward.setEnabled(true);
					}
				} catch (Exception e) {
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
					customersModel.nextRecordSet();
					navigateForward.setCursor(Cursor.getDefaultCursor());

					setColumnSizes();
					setColumnCells();
					customersTable.addRowSelectionInterval(0,0);
					customersTable.requestFocus();
					if (customersModel.getFirstRecordSetRow() == 1) {
						navigateBack.setEnabled(false);
					} else {
						navigateBack.setEnabled(true);
					}
					if (customersModel.getEndOfRecords()) {
						navigateForward.setEnabled(false);
					} else {
						navigateForward.setEnabled(true);
					}
				} catch (Exception e) {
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
		column = customersTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(170);
		column = customersTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(180);
		column = customersTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(250);
		column = customersTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(100);
	}

	/*
	 * Set column cell details and renderers
	 */
	private void setColumnCells() {
		TableCellRenderer headerRenderer = customersTable.getTableHeader().getDefaultRenderer(); 
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Customers");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}

		MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
		MultiLineCellEditor editor = null;
	
		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Customer name");
		customersTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Customer Name",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						customerDetails(selectedRow);
						customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        customerDetails(previousSelectedRow);
                        customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		customersTable.getColumnModel().getColumn(0).setCellEditor(editor);

		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Address");
		customersTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Address",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						customerDetails(selectedRow);
						customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        customerDetails(previousSelectedRow);
                        customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		customersTable.getColumnModel().getColumn(1).setCellEditor(editor);

		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Contact details");
		customersTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Contact Details",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						customerDetails(selectedRow);
						customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        customerDetails(previousSelectedRow);
                        customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		customersTable.getColumnModel().getColumn(2).setCellEditor(editor);

		multiLineRenderer = new MultiLineCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Customer type");
		customersTable.getColumnModel().getColumn(3).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame,"Customer Type",false,false);
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						customerDetails(selectedRow);
						customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						customersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        customerDetails(previousSelectedRow);
                        customersTable.setCursor(Cursor.getDefaultCursor());
					} catch (Exception ex) {
						customersTable.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		customersTable.getColumnModel().getColumn(3).setCellEditor(editor);
	}
		
	/*
	 * Ensure that the row specified is visible
	 */
	private void scrollRowToVisible(int row) {
		JViewport viewport = customersTableScrollPane.getViewport();

		Rectangle rect = customersTable.getCellRect(row,0,true);
	 	viewport.setViewPosition(rect.getLocation());

		Params.frame.repaint();
	}
	
	/**
	 * Return the name of the contact position identified by contactPositionID
	 * @param contactPositionID	Contact position ID
	 * @return					Contact position name 
	 */
	private String getContactPositionName(Integer contactPositionID) {
		String contactPositionName = null;
		
		int i = contactPositionIDs.indexOf(contactPositionID);
		contactPositionName = contactPositionNames.elementAt(i);
		
		return contactPositionName;
	}	
	
	/**
	 * Return the ID of the contact position called contactPositionName
	 * @param contactPositionName	Contact position name 
	 * @return						Contact position ID
	 */
	private int getContactPositionID(String contactPositionName) {
		Integer contactPositionID = null;
		
		int i = contactPositionNames.indexOf(contactPositionName);
		if (i >= 0 ) {
			contactPositionID = contactPositionIDs.elementAt(i);
		}
		
		return contactPositionID;
	}	
	
	/**
	 * Return the name of the exclude contact position identified by excludeContactPositionID
	 * @param excludeContactPositionID	Contact position ID
	 * @return							Contact position name 
	 */
	private String getExcludeContactPositionName(Integer excludeContactPositionID)  {
		String excludeContactPositionName = null;
		
		int i = excludeContactPositionIDs.indexOf(excludeContactPositionID);
		excludeContactPositionName = excludeContactPositionNames.elementAt(i);
		
		return excludeContactPositionName;
	}
	
	/**
	 * Return the ID of the exclude contact position called contactPositionName
	 * @param contactPositionName	Contact position name 
	 * @return						Contact position ID
	 */
	private int getExcludeContactPositionID(String contactPositionName) {
		Integer excludeContactPositionID = null;
		
		int i = excludeContactPositionNames.indexOf(contactPositionName);
		if (i >= 0 ) {
			excludeContactPositionID = excludeContactPositionIDs.elementAt(i);
		}
		
		return excludeContactPositionID;
	}	

	/**
	 * Populate contact position and exclude contact position combo boxes with list of available contact positions
	 * @exception	Exception	Database access error
	 */
	private void getContactPositions() throws Exception  {
		/*
		 * Initialise contact position combo box and vectors
		 */
		contactPosition.removeAllItems();
		contactPositionIDs.removeAllElements();
		contactPositionNames.removeAllElements();

		contactPosition.addItem("");
		contactPositionIDs.addElement(new Integer(0));
		contactPositionNames.addElement("");
		contactPosition.addItem("<All>");
		contactPositionIDs.addElement(new Integer(-1));
		contactPositionNames.addElement("<All>");

		/*
		 * Initialise exclude contact position combo box and vectors
		 */
		excludeContactPosition.removeAllItems();
		excludeContactPositionIDs.removeAllElements();
		excludeContactPositionNames.removeAllElements();

		excludeContactPosition.addItem("");
		excludeContactPositionIDs.addElement(new Integer(0));
		excludeContactPositionNames.addElement("");
		
		/*
		 * Retrieve the available contact positions
		 */
		String query = " select ID," +
					   "\t Name from" +
					   "\t tblContactPosition order by Name";

		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
			while (resultSet.next()) {
				int contactPositionID = resultSet.getInt(1);
				String contactPositionName = resultSet.getString(2);
				if (contactPositionName != null) {
					contactPositionName = contactPositionName.trim();
				}
				/*
				 * Contact position
				 */
				contactPosition.addItem(contactPositionName);
				contactPositionIDs.addElement(new Integer(contactPositionID));
				contactPositionNames.addElement(contactPositionName);

				/*
				 * Exclude contact position
				 */
				excludeContactPosition.addItem(contactPositionName);
				excludeContactPositionIDs.addElement(new Integer(contactPositionID));
				excludeContactPositionNames.addElement(contactPositionName);
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		/*
		 * Set the width of the contact position combo boxes to fit the widest item 
		 */
		contactPosition.setPreferredSize(new Dimension((int)contactPosition.getPreferredSize().getWidth(),20));
		excludeContactPosition.setPreferredSize(new Dimension((int)excludeContactPosition.getPreferredSize().getWidth(),20));
	}
	
	/*
	 * Retrieve the details of all currently selected customers
	 */
	private Vector<SelectedCustomer> getSelectedCustomers() throws Exception {
		Vector<SelectedCustomer> selectedCustomers = new Vector<SelectedCustomer>(); 
		
		/*
		 * Customer main contact details
		 */
		String query = " select tblCustomer.ID," +
							   "\t tblCustomer.TradingName," +
							   "        tblAddress.ID," +
                         	   "        tblAddress.Line1," +
                               "        tblAddress.Line2," +
                               "        tblAddress.Line3," +
                               "        tblAddress.Town," +
                               "        tblAddress.County," +
                               "        tblAddress.Postcode," +
                               "        tblAddress.Country," +
							   "\t tblCustomer.EmailAddress," +
							   "\t tblCustomer.OptOutOfEmails" +
		               " from   tblCustomer left join" +
                       " tblAddress on" +
                       "     tblAddress.ID = tblCustomer.AddressID";
		
		if (whereClause != null) {
			query = query + whereClause;
		}
		if (sortColumn == 0) {
			query = query + " order by tblCustomer.TradingName " + sortDirection;
		}
		if (sortColumn == 1) {
			query = query + " order by tblAddress.Line1 " + sortDirection;
		}
		if (sortColumn == 3) {
			query = query + " order by tblCustomer.CustomerTypeID " + sortDirection;
		}
		
		/*
		 * Execute query
		 */
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
			
			/*
			 * Retrieve each contact record
			 */
			while (resultSet.next()) {
				long customerID = resultSet.getLong(1); 					//	tblCustomer.ID
				String customerName = resultSet.getString(2); 				//	tblCustomer.TradingName
				long addressID = resultSet.getLong(3); 						//	tblAddress.ID
				String line1 = resultSet.getString(4);						//  tblAddress.Line1
				String line2 = resultSet.getString(5);						//  tblAddress.Line2
				String line3 = resultSet.getString(6);						//  tblAddress.Line3
				String town = resultSet.getString(7);						//  tblAddress.Town
				String county = resultSet.getString(8);						//  tblAddress.County
				String postcode = resultSet.getString(9);					//  tblAddress.Postcode
				String country = resultSet.getString(10);					//  tblAddress.Country
				String customerEmailAddress = resultSet.getString(11); 		//	tblCustomer.EmailAddress
				String optOutOfEmailsStr = resultSet.getString(12); 		//	tblCustomer.OptOutOfEmails
				if (customerName != null) {
					customerName = customerName.trim();
				}				
				if (line1 != null && !line1.equals("")) {
					line1 = line1.trim();
				}
				if (line2 != null && !line2.equals("")) {
					line2 = "\n" + line2.trim();
				}
				if (line3 != null && !line3.equals("")) {
					line3 = "\n" + line3.trim();
				}
				if (town != null && !town.equals("")) {
					town = "\n" + town.trim();
				}
				if (county != null && !county.equals("")) {
					county = "\n" + county.trim();
				}
				if (postcode != null && !postcode.equals("")) {
					postcode = "\n" + postcode.trim();
				}
				if (country != null && !country.equals("")) {
					country = "\n" + country.trim();
				}
				if (customerEmailAddress != null) {
					customerEmailAddress = customerEmailAddress.trim();
				}
				String customerAddress = Params.formatAddress(line1,line2,line3,town,county,postcode,country);
				
				boolean optOutOfEmails = false;
				if (optOutOfEmailsStr != null) {
					if (optOutOfEmailsStr.equals("T")) {
						optOutOfEmails = true;
					}
				}

				long contactID = 0;
				
				/*
				 * If a contact position has been selected the customer details
				 * need to be added for each contact that satisfy the selection
				 * criteria
				 */				
				if (contactPosition.getSelectedIndex() > 0) {
					int contactPositionID = getContactPositionID((String)contactPosition.getSelectedItem());
					int excludeContactPositionID = getExcludeContactPositionID((String)excludeContactPosition.getSelectedItem());

					/*
					 * Find all contacts at the customer that satisfy the selection criteria
					 */
					String query2 = " select tblContact.ID," +
									"        tblContact.Salutation," +
									"        tblContact.Forenames," +
									"        tblContact.Surname," +
									"        tblContact.EmailAddress," +
									"        tblCustomerContact.ContactPositionID" +
								    " from   tblCustomerContact," +
									"        tblContact" +
									" where  tblCustomerContact.ContactID = tblContact.ID and" +
									"    tblCustomerContact.CustomerID = " + customerID;
				
					if (contactPositionID != -1) {
						query2 = query2 + " and" +
							  	 		 "    tblCustomerContact.ContactPositionID = " + contactPositionID;
					}
				
					/*
					 * Retrieve all contacts found
					 */
					ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
					while (resultSet2.next()) {
						contactID = resultSet2.getLong(1);	//	tblContact.ID
						String salutation = resultSet2.getString(2);
						String forenames = resultSet2.getString(3);
						String surname = resultSet2.getString(4);
						String emailAddress = resultSet2.getString(5);
						int positionID = resultSet2.getInt(6);
					
						/*
						 * Check if contact position has been selected for exclusion
						 */
						if (excludeContactPositionID > 0) {
			    			if (positionID == excludeContactPositionID) {
			    				continue;
			    			}
			    		}
		    			
		    			if (salutation != null) {
		    				salutation = salutation.trim();
		    			}
		    			if (forenames != null) {
		    				forenames = forenames.trim();
		    			}
		    			if (surname != null) {
		    				surname = surname.trim();
		    			}
		    			if (emailAddress != null) {
		    				emailAddress = emailAddress.trim();
		    			}
		    			
		    			String contactName = Params.formatName(salutation,forenames,surname);
		    			if (contactName != null) {
		    				if (!contactName.trim().equals("")) {
				    			contactName = contactName + "\n" + customerName;
		    				}
		    			}

		    			String contactEmailAddress = customerEmailAddress;
						if (emailAddress != null) {
							if (!emailAddress.equals("")) {
								contactEmailAddress = emailAddress;
							}
						}
						if (optOutOfEmails) {
			    			contactEmailAddress = "";
			    		}
					    			
						selectedCustomers.addElement( new SelectedCustomer(	customerID,
																			addressID,
																			contactID,
																			contactName, 
																			customerAddress,
																			contactEmailAddress));
					}
					resultSet2.close();
				} else {
					/*
					 * Without a contact position the customer itself is the recipient
					 */
					selectedCustomers.addElement(new SelectedCustomer(customerID,
																	  addressID,
																	  contactID,
																	  customerName,
																	  customerAddress,
																	  optOutOfEmails ? "" : customerEmailAddress));
				}
			}
			
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		return selectedCustomers;
	}
	
	/*
	 * Email all selected customers
	 */
	private void emailCustomer() throws Exception {
		Vector<Vector<Object>> customerDetails = new Vector<Vector<Object>>(); 

		Vector<SelectedCustomer> selectedCustomers = getSelectedCustomers();
		
		/*
		 * Create recipients vector for all those that have an email address
		 * and opt in to receive emails
		 */
		for (int i = 0; i < selectedCustomers.size(); i++) {
			SelectedCustomer customer = selectedCustomers.elementAt(i);
			
			long customerID = customer.getCustomerID();
			long addressID = customer.getAddressID();
			long contactID = customer.getContactID();
			String customerName = customer.getCustomerName();
			String customerAddress = customer.getCustomerAddress();
			String customerEmailAddress = customer.getCustomerEmailAddress();
			
			/*
			 * If the customer has an email address and opts in to receive emails
			 * then it can be emailed
			 */
			if (customerEmailAddress != null) {
				if (!customerEmailAddress.equals("")) { 
					Vector<Object> customerDetail = new Vector<Object>();
		    		customerDetail.addElement(new Long(customerID));
		    		customerDetail.addElement(new Long(addressID));
		    		customerDetail.addElement(new Long(contactID));
		    		customerDetail.addElement(customerName + "\n" + customerEmailAddress);
		    		customerDetail.addElement(customerEmailAddress);
		    		customerDetails.addElement(customerDetail);
				}
			}
		}
		
		/*
		 * Send the message to all of the recipients identified above
		 */
		new EntityMailshot(this,EntityMailshot.mode_EMAIL,Params.entity_CUSTOMER,customerDetails);
	}
	
	/*
	 * Write a letter to all selected customers
	 */
	private void customerLetter() throws Exception {
		Vector<Vector<Object>> customerDetails = new Vector<Vector<Object>>(); 

		Vector<SelectedCustomer> selectedCustomers = getSelectedCustomers();
		
		/*
		 * Create recipients vector 
		 */
		for (int i = 0; i < selectedCustomers.size(); i++) {
			SelectedCustomer customer = selectedCustomers.elementAt(i);
			
			long customerID = customer.getCustomerID();
			long addressID = customer.getAddressID();
			long contactID = customer.getContactID();
			String customerName = customer.getCustomerName();
			String customerAddress = customer.getCustomerAddress();

			Vector<Object> customerDetail = new Vector<Object>();
			customerDetail.addElement(new Long(customerID));
			customerDetail.addElement(new Long(addressID));
			customerDetail.addElement(new Long(contactID));
			customerDetail.addElement(customerName + "\n" + customerAddress);
			customerDetail.addElement("");
			customerDetails.addElement(customerDetail);
		}
		
		/*
		 * Send the message to all of the recipients identified above
		 */
		new EntityMailshot(this,EntityMailshot.mode_LETTER,Params.entity_CUSTOMER,customerDetails);
	}
	
	/*
	 * Produce address labels for all selected customers
	 */
	private void addressLabels() throws Exception {
		Vector<String> labelDetails = new Vector<String>();
		Vector<SelectedCustomer> selectedCustomers = getSelectedCustomers();
		
		/*
		 * Create address labels vector 
		 */
		for (int i = 0; i < selectedCustomers.size(); i++) {
			SelectedCustomer customer = selectedCustomers.elementAt(i);
			
			String customerName = customer.getCustomerName();
			String customerAddress = customer.getCustomerAddress();

			labelDetails.addElement(customerName + "\n" + customerAddress);
		}
		
		/*
		 * Send all of the address labels identified above to a print document 
		 */
		new AddressLabel(Params.frame,labelDetails);
	
	}

	/**
	 * Show a customer
	 *
	 * @param			rowID	The selected row
	 * @exception		Exception
	 */
	public void customerDetails(Integer	rowID) throws Exception {
		customerDetails(rowID.intValue());
	}

	/**
	 * Show a customer
	 *
	 * @param			rowID	The selected row
	 * @exception		Exception
	 */
	public void customerDetails(int rowID) throws Exception {
		/*
		 * If no customer is highlighted then select customer 0
		 */
		if (rowID < 0) {rowID = 0;}

		long customerID = ((Long)customersModel.getKeyValueAt(rowID,0)).longValue();

		/*
		 * If security is active then the user may need to be checked to see
		 * if their access to customers is restricted to those they are the sales rep for
		 */
		if (Params.securityEnabled) {
	    	/*
	         * Administrator is always granted all access rights
	    	 */
	    	if (!Params.userID.equals("SYSTEM")) {
				boolean restrictCustomerBySalesRep = false;
				String query = " select RestrictCustomerBySalesRep" +
							   " from   tblAccessRights" +
							   " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
				
				try {
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
					if (resultSet.next()) {
						String restrictCustomerBySalesRepStr = resultSet.getString(1);	//	tblAccessRights.RestrictCustomerBySalesRep
						if (restrictCustomerBySalesRepStr != null) {
							if (restrictCustomerBySalesRepStr.equals("T")) {
								restrictCustomerBySalesRep = true;
							}
						}
					}
					resultSet.close();
				} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}

				if (restrictCustomerBySalesRep) {
					/*
					 * Retrieve all sales reps assigned to the customer
					 */
					Vector<String> customerSalesReps = new Vector<String>();
					String customerSalesRepNames = "";
					query = " select tblCustomerSalesRep.SalesRep," +
							"        tblUser.UserName" +
							" from   tblCustomerSalesRep left join" +
							" tblUser on" +
							"     tblUser.UserID = tblCustomerSalesRep.SalesRep" +
							" where  tblCustomerSalesRep.CustomerID = " + customerID;
					try {
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
						while (resultSet.next()) {
							String customerSalesRep = resultSet.getString(1);
							String customerSalesRepName = resultSet.getString(2);
							
							if (customerSalesRep != null) {
								customerSalesRep = customerSalesRep.trim();
							} else {
								customerSalesRep = "";
							}
							if (customerSalesRepName != null) {
								customerSalesRepName = customerSalesRepName.trim();
							} else {
								customerSalesRepName = "";
							}
							customerSalesReps.addElement(customerSalesRep);
							if (!customerSalesRepNames.equals("")) {
								customerSalesRepNames = customerSalesRepNames + ", ";
							}
							customerSalesRepNames = customerSalesRepNames + customerSalesRepName;
						}
						resultSet.close();
					} catch (SQLException ex) {
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}

					if ((customerSalesReps.isEmpty()) || (customerSalesReps.indexOf(Params.userID) < 0)) {
						if (customerSalesReps.isEmpty()) {
							throw new Exception("You are not the sales rep for this customer, no sales rep has been assigned to the customer");
						} else if (customerSalesReps.size() == 1) {
							throw new Exception("You are not the sales rep for this customer, the sales rep is: " + customerSalesRepNames);
						} else if (customerSalesReps.size() > 1) {
							throw new Exception("You are not the sales rep for this customer, the sales reps are: " + customerSalesRepNames);
						}
					}
				}
			}
		}
		
		/*
		 * If records can be navigated using the navigation buttons
		 * then determine whether the next and previous buttons
		 * should be enabled
		 */
		boolean enablePrevious = true;
		boolean enableNext = true; 

		if (rowID == 0) {
			enablePrevious = false;
		}
		
		if (rowID == customersModel.getRowCount() - 1) {
			enableNext = false;
		}

		try {
			/*
			 * Show the customer details 
			 */		
			CustomerDetails customerDetails = new CustomerDetails(this);
			customerDetails.find(rowID,customerID,enablePrevious,enableNext);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Show the customer details for an added customer
	 *
	 * @param	customerID		Customer ID
	 * @param	customerName	Customer details
	 * @param	address
	 * @param	contactDetails
	 * @param	customerType
	 * @exception				Exception
	 */
	public Integer customerAdded(	Long customerID, 
									String customerName,
									String address,
									String contactDetails,
									String customerType) throws Exception {
		/*
		 * Insert a new row into the results table
		 */
		int rowId = 0;
		if (customersTable.getSelectedRowCount() > 0) {
			rowId = customersTable.getSelectedRow();
			rowId++;
		}
		customersModel.addRow(rowId);
		setColumnSizes();
		setColumnCells();

		/*
		 * Update the new row with the customer details
		 */		
		customersModel.setKeyValueAt(customerID,rowId,0);
		customersModel.setValueAt(customerName,rowId,0);
		customersModel.setValueAt(address,rowId,1);
		customersModel.setValueAt(contactDetails,rowId,2);
		customersModel.setValueAt(customerType,rowId,3);

		customersTable.addRowSelectionInterval(rowId,rowId);
		scrollRowToVisible(rowId);
		
		/*
		 * Save the new customer details
		 */
		save();
				
		/*
		 * Now the customer has been added all buttons related to customers can be enabled
		 */
		emailCustomer.setEnabled(true);
		customerLetter.setEnabled(true);
		addressLabel.setEnabled(true);		
		exportToExcel.setEnabled(true);
		exportToCSV.setEnabled(true);

		return new Integer(rowId);
	}

	/**
	 * Save the customer details that have been edited
	 *
	 * @param	rowID			Row in results table
	 * @param	customerID		Customer ID
	 * @param	customerName	Customer details
	 * @param	address
	 * @param	contactDetails
	 * @param	customerType
	 * @exception				Exception
	 */
	public void customerSaved(		Integer rowId, 
									Long customerID, 
									String customerName,
									String address,
									String contactDetails,
									String customerType) throws Exception {
		/*
		 * Update the existing row with the customer details
		 */
		customersModel.setValueAt(customerName,rowId,0);
		customersModel.setValueAt(address,rowId,1);
		customersModel.setValueAt(contactDetails,rowId,2);
		customersModel.setValueAt(customerType,rowId,3);
				
		save();
	}

	/**
	 * Show the customer details for the previous customer
	 *
	 * @param	details			Customer details form
	 * @param	rowId			Row in results table
	 * @exception				Exception
	 */
	public void previousRecord(CustomerDetails details,Integer rowIdParam) throws Exception {
		int rowId = rowIdParam.intValue();
		rowId = rowId - 1;

		/*
		 * Select the previous row in the results table and find the customer
		 */
		customersTable.clearSelection();
		customersTable.addRowSelectionInterval(rowId,rowId);
		long customerID = ((Long)customersModel.getKeyValueAt(rowId,0)).longValue();
		boolean enablePrevious = true;
		if (rowId == 0) {
			enablePrevious = false;
		}
		details.find(rowId,customerID,enablePrevious,true);
	}

	/**
	 * Show the customer details for the next customer
	 *
	 * @param	details			Customer details form
	 * @param	rowId			Row in results table
	 * @exception				Exception
	 */
	public void nextRecord(CustomerDetails details,Integer rowIdParam) throws Exception {
		int rowId = rowIdParam.intValue();
		rowId = rowId + 1;
		
		/*
		 * Select the next row in the results table and find the customer
		 */
		customersTable.clearSelection();
		customersTable.addRowSelectionInterval(rowId,rowId);
		long customerID = ((Long)customersModel.getKeyValueAt(rowId,0)).longValue();
		boolean enableNext = true;
		if (rowId == customersModel.getRowCount() - 1) {
			enableNext = false;
		}
		details.find(rowId,customerID,true,enableNext);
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
		/*
		 * Buttons are enabled when at least one customer
		 * has been found
		 */
		emailCustomer.setEnabled(false);
		customerLetter.setEnabled(false);
		addressLabel.setEnabled(false);		
		exportToExcel.setEnabled(false);
		exportToCSV.setEnabled(false);
		
		/*
		 * Retrieve the available contact positions
		 */
		try {
			getContactPositions();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		
		clear();
	}
	
	/**
	 * Clear the results table
	 */
	public void clear() {
		whereClause = null;
		customersModel.clear();
		setColumnSizes();
		setColumnCells();
		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
		/*
		 * Buttons are enabled when at least one customer
		 * has been found
		 */
		emailCustomer.setEnabled(false);
		customerLetter.setEnabled(false);
		addressLabel.setEnabled(false);		
		exportToExcel.setEnabled(false);
		exportToCSV.setEnabled(false);
	}
		
	/**
	 * Show the customer search panel
	 */
	public void find() {
		boolean advancedCustomerSearch = false;

		/*
		 * If security is active then the user may need to be checked to see
		 * if they are allowed to use the advanced customer search features
		 */
		if (Params.securityEnabled) {
	    	/*
	         * Administrator is always granted all access rights
	    	 */
	    	if (!Params.userID.equals("SYSTEM")) {
				String query = " select AdvancedCustomerSearch" +
							   " from   tblAccessRights" +
							   " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
				
				try {
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
					if (resultSet.next()) {
						String advancedCustomerSearchStr = resultSet.getString(1);	//	tblAccessRights.AdvancedCustomerSearch
						if (advancedCustomerSearchStr != null) {
							if (advancedCustomerSearchStr.equals("T")) {
								advancedCustomerSearch = true;
							}
						}
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),"Error",JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
	    	} else {
	    		/*
	    		 * Grant the administrator all privileges
	    		 */
	    		advancedCustomerSearch = true; 
	    	}
		} else {
			advancedCustomerSearch = true;
		}

		if (customerSearchDetails == null || customerSearchDetails.getAdvancedCustomerSearch() != advancedCustomerSearch) {
			customerSearchDetails = new CustomerSearchDetails(this,advancedCustomerSearch);
		}
		customerSearchDetails.show();
	}

	/**
	 * Search the database using whereClause
	 * 
	 * @param	whereClause		Query where clause 
	 */
	public void customerSearch(String whereClause) {
		this.whereClause = whereClause;
		customerSearch();
	}
		
	/**
	 * Search the database to retrieve customers
	 */
	public void customerSearch() {

		/*
		 * Set the cursor to the WAIT cursor whilst the search is performed 
		 */
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		customersTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		/*
		 * Execute the search and display the results
		 */
		try {
			customersModel.executeQuery();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		setColumnSizes();
		setColumnCells();
		if (customersModel.getRowCount() < 1) {
			customersModel.clear();
			customersModel.clear();
			setColumnSizes();
			setColumnCells();
			navigateBack.setVisible(false);
			navigateForward.setVisible(false);
			navigateLabel.setVisible(false);
			Params.navigation.setStatus("No matching entries found");
			/*
			 * Buttons are enabled when at least one customer
			 * has been found
			 */
			emailCustomer.setEnabled(false);
			customerLetter.setEnabled(false);
			addressLabel.setEnabled(false);		
			exportToExcel.setEnabled(false);
			exportToCSV.setEnabled(false);
		} else {
			customersTable.addRowSelectionInterval(0,0);
			customersTable.requestFocus();
			navigateBack.setVisible(true);
			navigateForward.setVisible(true);
			navigateLabel.setVisible(true);
			navigateBack.setEnabled(false);
			navigateForward.setEnabled(false);
			if (!customersModel.getEndOfRecords()) {
				navigateForward.setEnabled(true);
			}
			/*
			 * Now one or more customers have been found allow the user
			 * to initiate a customer mailshot  
			 */
			emailCustomer.setEnabled(true);
			customerLetter.setEnabled(true);
			addressLabel.setEnabled(true);		
			exportToExcel.setEnabled(true);	
			exportToCSV.setEnabled(true);	
		}

		/*
		 * Set the cursors back to the default
		 */
		Params.frame.setCursor(Cursor.getDefaultCursor());
		setCursor(Cursor.getDefaultCursor());
		customersTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Add a new customer
	 */
	public void add() {
		/*
		 * Ensure that any active edits are stopped
		 */
		if (customersTable.isEditing()) {
			if (customersTable.getCellEditor() instanceof DefaultCellEditor) {	
				((DefaultCellEditor)customersTable.getCellEditor()).stopCellEditing();
			}
			if (customersTable.getCellEditor() instanceof MultiLineCellEditor) {
				((MultiLineCellEditor)customersTable.getCellEditor()).stopCellEditing();
			}
		}

		CustomerDetails customerDetails = new CustomerDetails(this);
		customerDetails.add();
	}
			
	/**
	 * Begin editing cell
	 */	
	private void editCell(final int	row, final int column) {
		/*
		 * Begin editing to allow the user to enter the search value
		 */
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				customersTable.clearSelection();
				customersTable.addRowSelectionInterval(row,row);
				customersTable.editCellAt(row,column);
				customersTable.requestFocus();
				((DefaultCellEditor)customersTable.getCellEditor(row,column)).getComponent().requestFocus();
			}
		});
	}
	
	/**
	 * Save changes made to customers - the results list holds no unsaved changes
	 *
	 * @exception	Exception
	 */
	public void save() throws Exception {
	}
	
	/**
	 * Delete customer(s)
	 * @exception	Exception
	 */
	public void delete() throws Exception {
		/*
		 * Ensure that any active edits are stopped
		 */
		if (customersTable.isEditing()) {
			if (customersTable.getCellEditor() instanceof DefaultCellEditor) {	
				((DefaultCellEditor)customersTable.getCellEditor()).stopCellEditing();
			}
			if (customersTable.getCellEditor() instanceof MultiLineCellEditor) {
				((MultiLineCellEditor)customersTable.getCellEditor()).stopCellEditing();
			}
		}
				
		/*
		 * Find the selected rows
		 */
		int rowId = 0;
		if (customersTable.getSelectedRowCount() > 0) {
			rowId = customersTable.getSelectedRow();
			/*
			 * Attempt to delete all of the selected customers
			 * in the customer list  
			 */
			int[] selectRows = customersTable.getSelectedRows();
			
			/*
			 * Work backwards through the selection so that as
			 * rows are deleted the indices of the selected rows
			 * are preserved  
			 */
			for (int i = customersTable.getSelectedRowCount() - 1;i >= 0;--i) { 
				rowId = selectRows[i]; 
				try {
					customersModel.deleteRow(rowId);
				} catch (Exception e) {
					throw e;
				}
				
				if (customersModel.getRowCount() > 0) {
					customersTable.clearSelection();
					if (rowId == 0) {
						customersTable.addRowSelectionInterval(rowId,rowId);
					} else {
						customersTable.addRowSelectionInterval(rowId - 1,rowId - 1);
					}
					/*
					 * Buttons are enabled when at least one customer
					 * has been found
					 */
					emailCustomer.setEnabled(true);
					customerLetter.setEnabled(true);
					addressLabel.setEnabled(true);		
					exportToExcel.setEnabled(true);	
					exportToCSV.setEnabled(true);	
				} else {
					/*
					 * Buttons are enabled when at least one customer
					 * has been found
					 */
					emailCustomer.setEnabled(false);
					customerLetter.setEnabled(false);
					addressLabel.setEnabled(false);		
					exportToExcel.setEnabled(false);
					exportToCSV.setEnabled(false);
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
	 * If a customer dialog has been closed then focus this panel
	 */
	public void dialogClosed() {
		requestFocus();
	}
	
	public void refreshRows() throws Exception {
	}

	/**
	 * Table model contains the results from a customer search
	 *
	 */
	class CustomersModel extends AbstractTableModel {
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

		public CustomersModel() {
			super();
		}
		
		/**
		 * Retrieve the customers using the search criteria previously defined in whereClause
		 *
		 * @exception	Exception	Database error
		 */
		public void executeQuery() throws Exception {
			query = " select tblCustomer.ID," +
					"\t     tblCustomer.TradingName," +
					"        tblAddress.Line1," +
					"        tblAddress.Line2," +
					"        tblAddress.Line3," +
					"        tblAddress.Town," +
					"        tblAddress.County," +
					"        tblAddress.Postcode," +
					"        tblAddress.Country," +
					"\t     tblCustomer.Telephone," +
					"\t     tblCustomer.Fax," +
					"\t     tblCustomer.EmailAddress," +
	                "\t     tblCustomer.CustomerTypeID" +
	                " from   tblCustomer left join" +
	                " tblAddress on" +
	                "     tblAddress.ID = tblCustomer.AddressID";

			countQuery = " select count(*)" +
                    	 " from   tblCustomer left join" +
                    	 " tblAddress on" +
                    	 "     tblAddress.ID = tblCustomer.AddressID";

			if (whereClause != null) {
				query = query + whereClause;
				countQuery = countQuery + whereClause; 
			}

			if (sortColumn == 0) {
				query = query + " order by tblCustomer.TradingName " + sortDirection;
			}
			if (sortColumn == 1) {
				query = query + " order by tblAddress.Line1 " + sortDirection;
			}
			if (sortColumn == 3) {
				query = query + " order by tblCustomer.CustomerTypeID " + sortDirection;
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
			int customerTypeID;
			String customerName,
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
					ID = resultSet.getLong(1);	 					// tblCustomer.ID
					customerName = resultSet.getString(2);			// tblCustomer.TradingName
					addressLine1 = resultSet.getString(3);			// tblAddress.Line1
					addressLine2 = resultSet.getString(4);			// tblAddress.Line2
					addressLine3 = resultSet.getString(5);			// tblAddress.Line3
					addressTown = resultSet.getString(6);			// tblAddress.Town
					addressCounty = resultSet.getString(7);			// tblAddress.County
					addressPostcode = resultSet.getString(8);		// tblAddress.Postcode
					addressCountry = resultSet.getString(9);		// tblAddress.Country
					phoneNumber = resultSet.getString(10);			// tblCustomer.Telephone
					faxNumber = resultSet.getString(11);			// tblCustomer.Fax
					emailAddress = resultSet.getString(12);			// tblCustomer.EmailAddress
					customerTypeID = resultSet.getInt(13);			// tblCustomer.CustomerTypeID
					
					/*
					 * Name
					 */
					if (customerName != null) 
						customerName = customerName.trim();
					else
						customerName = "";
					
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
					 * Customer type
					 */
					int idx = 0;
					for (int i = 0; i < Params.customerTypeIDs.length; i++) {
						if (customerTypeID == Params.customerTypeIDs[i]) {
							idx = i;
							break;
						}
					}
					String customerType = Params.customerTypes[idx]; 
					
					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(customerName);
					newRow.addElement(address);
					newRow.addElement(contactDetails);
					newRow.addElement(customerType);
					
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
		 * to allow a new customer to be added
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
		 * Delete a customer
		 *
		 * @param	rowId	The position of the customer to be deleted in the results table
		 */
		public void deleteRow(int rowId) throws Exception {
			try {
				if (checkDBRow(rowId)) {
					long customerID = ((Long)getKeyValueAt(rowId,0)).longValue();
					try {
						Customer.deleteCustomer(customerID);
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
				long customerID = ((Long)getKeyValueAt(rowId,0)).longValue();
				try {
					String query = " select 0" +
								   " from   tblCustomer" +
								   " where  ID = " + customerID;
					resultSet = DatabaseManager.executeQuery("db_statement",query);
					if (resultSet.next()) {
						DBrecord = true;
					}
					resultSet.close();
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
		 * Return the number of rows in the current set of	
		 * records returned from the query
		 */
		public int getNumCurrentSetRows() {
			return numCurrentSetRows;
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

	class SelectedCustomer {
		private long customerID;			// Customer ID
		private long addressID;				// Customer address ID
		private long contactID;				// Customer contact ID
		private String customerName;		// Customer name
		private String customerAddress;		// Customer address
		private String customerEmailAddress;// Customer email address
		
		/*
		 * Blank customer
		 */
		SelectedCustomer() {
		}
		
		/*
		 * Create a selected customer
		 */
		SelectedCustomer(long customerID, 
						 long addressID,
						 long contactID,
						 String customerName, 
						 String customerAddress,
						 String customerEmailAddress) {
			this.customerID = customerID;
			this.addressID = addressID;
			this.contactID = contactID;
			this.customerName = customerName;
			this.customerAddress = customerAddress;
			this.customerEmailAddress = customerEmailAddress;
		}
		
		public long getCustomerID() {return customerID;}
		public long getAddressID() {return addressID;}
		public long getContactID() {return contactID;}
		public String getCustomerName() {return customerName;}
		public String getCustomerAddress() {return customerAddress;}
		public String getCustomerEmailAddress() {return customerEmailAddress;}
		
	}
}
