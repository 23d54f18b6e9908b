/*
 * Shows a grid of customers against a supplier's product allocations and lets the user set,
 * distribute and delete the cases each customer is allocated. Choosing a supplier or year runs
 * getYears and getSupplierProducts to fill supplierProducts, and then find, which has
 * AllocationsModel.executeQuery build the display rows and the parallel key rows from the
 * database. After any rebuild, column widths, renderers and header headings are set again, and
 * each heading shows totals recomputed from the loaded rows. Header popups choose a different
 * allocation or distribute cases by share percentage. A double-click or Enter opens a dialog whose
 * save writes to the database and refreshes one cell and its heading. init must run first so the
 * supplier list exists.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineHTMLCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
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
 * The Allocations panel.
*/
class Allocations extends JPanel {
    private AutoCompleteComboBox    supplier = new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox    allocationYear = new AutoCompleteComboBox(new Vector());
	private JCheckBox               hideCustomerWithNoAllocation = new JCheckBox(" Hide customers with no allocated cases",false);
	private JCheckBox               showCasesTaken = new JCheckBox(" Show cases taken",false);
	private JButton                 reOrderProducts = new JButton("Products");
	private JButton                 updateAllocationCasesTaken = new JButton("Taken");
	private AllocationsModel        allocationsModel;
	private JTable                  allocationsTable;
	private JScrollPane             allocationsTableScrollPane;
	/**
	 * selectedRow is the lowest selected row after the latest selection change, and
	 * previousSelectedRow is the value it held before that change; the Enter handler relies on the
	 * latter.
	 */
	private int                     selectedRow,previousSelectedRow;
	/**
	 * supplierIDs and supplierNames are parallel lists: entry i of one matches entry i of the
	 * other. getSuppliers puts a blank name with ID 0 at index 0 of both.
	 */
	private Vector                  supplierIDs = new Vector();
	private Vector                  supplierNames = new Vector();
	/**
	 * These hold the last combo indexes acted on, so the action and focus-lost handlers reload
	 * only when the selection really changes and not once for each event.
	 */
	private int                     currentSupplierIndex = 0;
	private int                     currentAllocationYearIndex = 0;
    /**
     * Product i of this list is shown in table column i + 1 and its Allocation sits at key column
     * i + 2, because key columns 0 and 1 hold the customer ID and name. Every index conversion in
     * this class depends on that mapping.
     */
    private Vector<SupplierProduct> supplierProducts = new Vector();
	/**
	 * One chooser component in choose mode that cannot be edited. It is built once here and placed
	 * into a new dialog each time an allocation is chosen.
	 */
	private ProductAllocation       productAllocations;
	/**
	 * Set to false before the cell dialog opens and to true only after saveAllocation succeeds. It
	 * is read once the modal dialog returns, to decide whether the in-memory cell and heading need
	 * updating.
	 */
	private boolean                 saveChanges = false;
	
   /**
    *  Constructor.
	 */
	Allocations() {
		// Builds the filter row above the table, with a red hint label above the scroll pane.
		// resultsTable creates allocationsModel, which the filter listeners need once events start
		// arriving.
		productAllocations = new ProductAllocation(this,Params.frame,ProductAllocation.mode_CHOOSE);
		productAllocations.setUpdateable(false);
		
		JPanel filterPanel = filterPanel();
		resultsTable();

        JLabel topLabel = new JLabel("Click on the product header to select an allocation or to distribute cases on the allocation");
        topLabel.setForeground(Color.red);
        JPanel topLabelPanel = new JPanel();
        topLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        topLabelPanel.add(topLabel);

		JPanel allocationsPanel = new JPanel();
		allocationsPanel.setLayout(new BorderLayout(0,5));
		allocationsPanel.add(topLabelPanel, BorderLayout.NORTH);
		allocationsPanel.add(allocationsTableScrollPane, BorderLayout.CENTER);
		  
		setLayout(new BorderLayout(0,10));
		add(filterPanel, BorderLayout.NORTH);
		add(allocationsPanel, BorderLayout.CENTER);
		setBorder(new EmptyBorder(10,5,5,5));
	}

   /**
    *  Creates the filter panel.
	 */
    private JPanel filterPanel() {
		supplier.setEditable(true);
        supplier.setBackground(Color.white);
		supplier.setStrict(true);
		// A real change of supplier reloads in order: the years for that supplier, then its
		// products (the table columns), then the customer rows. find depends on the product list,
		// so the order matters.
		supplier.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (supplier.getSelectedIndex() >= 0 && supplier.getSelectedIndex() != currentSupplierIndex) {
                    currentSupplierIndex = supplier.getSelectedIndex();
					try {
						getYears();
						allocationsModel.getSupplierProducts();
						find();
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		// Repeats the action handler when the editor loses focus, so typing a supplier name and
		// tabbing away reloads too. The index check stops a second reload when both events fire.
		supplier.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				if (supplier.getSelectedIndex() >= 0 && supplier.getSelectedIndex() != currentSupplierIndex) {
                    currentSupplierIndex = supplier.getSelectedIndex();
					try {
						getYears();
						allocationsModel.getSupplierProducts();
						find();
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
      });

      allocationYear.setEditable(true);
      allocationYear.setBackground(Color.white);
      allocationYear.setStrict(true);
      allocationYear.setPreferredSize(new Dimension(60,20));
      // A change of year reloads the products and rows but not the year list, which depends only
      // on the supplier.
      allocationYear.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
				if (allocationYear.getSelectedIndex() >= 0 && allocationYear.getSelectedIndex() != currentAllocationYearIndex) {
                    currentAllocationYearIndex = allocationYear.getSelectedIndex();
					try {
						allocationsModel.getSupplierProducts();
						find();
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
          }
      });
      allocationYear.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
          public void focusLost(FocusEvent fe) {
				if (allocationYear.getSelectedIndex() >= 0 && allocationYear.getSelectedIndex() != currentAllocationYearIndex) {
                    currentAllocationYearIndex = allocationYear.getSelectedIndex();
					try {
						allocationsModel.getSupplierProducts();
						find();
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
          }
      });

		// Hiding is applied while rows are built, so the query has to run again.
		hideCustomerWithNoAllocation.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent ae) {
				find();
	        }
		});

		// Cell texts and headings change with this checkbox, so every display cell is rebuilt from
		// its key-side Allocation (key column col + 1 for display column col). Then headings are
		// pushed to the header columns, because JTable copies a heading into its TableColumn only
		// when the columns are created.
		showCasesTaken.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent ae) {

				for (int row = 0 ; row < allocationsModel.getRowCount() ; row++) {
					for (int col = 1 ; col < allocationsModel.getColumnCount() ; col++) {
						Allocation allocation = (Allocation)allocationsModel.getKeyValueAt(row,col+1);
						allocationsModel.setValueAt(allocation.getDetails(), row, col);
					}
				}
				allocationsModel.fireTableDataChanged();

				for (int col = 1 ; col < allocationsModel.getColumnCount() ; col++) {
					String heading = allocationsModel.getColumnName(col);
					JTableHeader th = allocationsTable.getTableHeader();
					TableColumnModel tcm = th.getColumnModel();
					TableColumn tc = tcm.getColumn(col);
					
					tc.setHeaderValue(heading);
					th.repaint();
				}
	        }
		});

		reOrderProducts.setToolTipText("Re-order the allocation products");
		reOrderProducts.setPreferredSize(new Dimension(80,20));
		reOrderProducts.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent ae) {
				reOrderProducts();
	        }
		});

		updateAllocationCasesTaken.setToolTipText("Update cases taken");
		updateAllocationCasesTaken.setPreferredSize(new Dimension(80,20));
		// Opens a separate dialog from its constructor. Any exception it throws is shown as an
		// error message.
		updateAllocationCasesTaken.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent ae) {
				try {
					new UpdateAllocationCasesTaken();
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
	        }
		});

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
		filterPanel.add(new JLabel("Supplier: "));
		filterPanel.add(supplier);
		filterPanel.add(new JLabel("  Year: "));
		filterPanel.add(allocationYear);
		filterPanel.add(new JLabel("  "));
		filterPanel.add(hideCustomerWithNoAllocation);
		filterPanel.add(new JLabel("  "));
		filterPanel.add(showCasesTaken);
		filterPanel.add(new JLabel("  "));
		filterPanel.add(reOrderProducts);
		filterPanel.add(updateAllocationCasesTaken);
		return filterPanel;
	}

   /**
    *  Creates the results table.
	 */
	private void resultsTable() {
		allocationsModel = new AllocationsModel();
		// Tooltips show the customer and product of the cell under the mouse. Column 0 shows only
		// a fixed label, and product names come from supplierProducts at model column minus one.
		allocationsTable = new JTable(allocationsModel) {
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);

				try {
					if (colIndex == 0) {
						tip = "Customer";
					}
					else {
						String customerName = getValueAt(rowIndex, 0).toString();
						String productName = supplierProducts.elementAt(colIndex - 1).getProductName();
						tip = "<html>" + customerName.trim() + "<br>" + productName.trim() + "</html>";
					}
				}
				catch (RuntimeException e1) {
					//catch null pointer exception if mouse is over an empty line
				}

				return tip;
			}
		};
		allocationsTableScrollPane = new JScrollPane(allocationsTable);

		// With auto-resize off, the fixed column widths hold and the table scrolls sideways when
		// many products are loaded.
		allocationsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		allocationsTable.setFont((allocationsTable.getFont()).deriveFont(11.0f));
		allocationsTable.getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
		setColumnSizes();
		setColumnCells();
		allocationsTable.setShowHorizontalLines(false);
		allocationsTable.setShowVerticalLines(false);
		// Triple height leaves room for the multi-line HTML cells, which show the allocated cases,
		// an optional cases-taken line and the email marks.
		allocationsTable.setRowHeight(allocationsTable.getRowHeight() * 3);

		JTableHeader th = allocationsTable.getTableHeader();
	    // Only product headers open the popup. getColumnIndexAtX gives -1 past the last column,
	    // and column 0 is the customer column.
	    th.addMouseListener(new MouseAdapter() {
		 	public void mouseClicked(MouseEvent e) {
      			TableColumnModel columnModel = allocationsTable.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = allocationsTable.convertColumnIndexToModel(viewColumn);
			
				if (e.getClickCount() == 1 && column != -1 && column > 0) {
					showPopup(e.getX(), e.getY(), column);
				}
      		}
		});

	    allocationsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) { 
                previousSelectedRow = selectedRow;
                selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
            }
        });
                
	    // A double-click opens the detail dialog for the current cell and converts the view column
	    // to the model column so that moved columns still map to the right product.
	    allocationsTable.addMouseListener(new MouseAdapter() {
		 	public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
				   try {
						allocationDetail(selectedRow,allocationsTable.convertColumnIndexToModel(allocationsTable.getSelectedColumn()));
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					}
	    		}
			}
      });

	    // JTable's default Enter action has already moved the selection by the time keyTyped runs,
	    // so the row the user was on is previousSelectedRow. After the dialog, the selection is
	    // put back on that cell.
	    allocationsTable.addKeyListener(new KeyAdapter() {
        public void keyTyped(KeyEvent ke) {
          if (ke.getKeyChar() == '\n') {
            ke.consume();
	    			try {
							allocationDetail(previousSelectedRow,allocationsTable.convertColumnIndexToModel(allocationsTable.getSelectedColumn()));
							int row = previousSelectedRow;
							int column = allocationsTable.getSelectedColumn();
							allocationsTable.clearSelection();
			   			allocationsTable.addRowSelectionInterval(row,row);
			   			allocationsTable.addColumnSelectionInterval(column,column);
						}
						catch (Exception ex) {
							JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
						}
          }
        }
      });
	}
   /**
    * Sets the column sizes.
    */
	private void setColumnSizes() {
	   // Widths are 250 for the customer column and 175 for each product column. It must run again
	   // after every model structure change, because new TableColumns start with default widths.
	   TableColumn column = null;
		
		column = allocationsTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(250);

      for (int i = 0; i < supplierProducts.size(); i++) {
			column = allocationsTable.getColumnModel().getColumn(i+1);
			column.setPreferredWidth(175);
		}
	}

	 /**
   * Sets the column cell renderers.
	 */
	private void setColumnCells() {
		TableCellRenderer headerRenderer = allocationsTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Allocations");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}
		// Customers get a multi-line HTML renderer, and each product column gets its own
		// AllocationCellRenderer. Like the widths, these are lost when the columns are rebuilt.
		MultiLineHTMLCellRenderer multiLineRenderer = new MultiLineHTMLCellRenderer(false,false);
		multiLineRenderer.setToolTipText("Customer");
		allocationsTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);

		for (int i = 0 ; i < supplierProducts.size() ; i++) {
			AllocationCellRenderer allocationRenderer = new AllocationCellRenderer();
			allocationsTable.getColumnModel().getColumn(i+1).setCellRenderer(allocationRenderer);
		}
	}

   /**
    * Scrolls the selected row to the viewport.
    *
    * @param row The table row.
    */
	private void scrollRowToVisible(int row) {
		// Moves the viewport so that the row's first cell sits at the top-left of the visible
		// area, then repaints the main frame.
		JViewport viewport = allocationsTableScrollPane.getViewport();
		Rectangle rect = allocationsTable.getCellRect(row,0,true);
		viewport.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}
	
   /**
    * Displays the allocation detail menu.
    *
	 * @param XPos The mouse x position.
	 * @param YPos The mouse y position.
	 * @param column The column selected.
	 */
	private void showPopup(int XPos, int YPos, int column)
	{
		// column is a model index greater than zero, so supplierProducts at column - 1 is the
		// header's product.
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItem = null;

		menuItem = popupMenu.add("Choose an allocation");
		menuItem.setMnemonic(KeyEvent.VK_C);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					chooseProductAllocation(column);
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		menuItem = popupMenu.add("Distribute cases for the allocation");
		menuItem.setMnemonic(KeyEvent.VK_D);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createAllocations(column);
			}
		});

		JTableHeader th = allocationsTable.getTableHeader();
		popupMenu.show(th, XPos, YPos);
	}

   /**
    * Chooses a product allocation.
    *
	 * @param column The column selected.
	 */
	private void chooseProductAllocation(int column) throws Exception {
		// Loads the chooser with this product's allocations and shows it modally. Once the dialog
		// closes, it checks whether a different allocation ID was picked. If so, the product's
		// allocation is replaced and that column, or the whole table, is reloaded.
		SupplierProduct supplierProduct = supplierProducts.elementAt(column - 1);
		long productID = supplierProduct.getProductID();

		// Set the data to be displayed in the ProductAllocation dialog
		productAllocations.find(productID);

		final EscapeDialog dialog = new EscapeDialog(Params.frame, "Product Allocations", true);

		JButton okay = new JButton("Ok");
		okay.setPreferredSize(new Dimension(80,22));
		okay.setMnemonic(KeyEvent.VK_O);
		okay.addActionListener(new ActionListener() {
	      	public void actionPerformed(ActionEvent e) {
				dialog.dispose();
	    	}
		});

		TextField productCode = new TextField(8);
		TextField productName = new TextField(35);
		productCode.setEditable(false);
		productName.setEditable(false);
		productCode.setText(supplierProducts.elementAt(column-1).getProductCode());
		productName.setText(supplierProducts.elementAt(column-1).getProductName());
	  	JPanel productPanel = new JPanel();
	  	productPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
	  	productPanel.add(productCode);
	  	productPanel.add(new JLabel(" "));
	  	productPanel.add(productName);
	  	JPanel productAllocationsPanel = new JPanel();
	  	productAllocationsPanel.setLayout(new BorderLayout(0,10));
	  	productAllocationsPanel.add(productPanel, BorderLayout.NORTH);
	  	productAllocationsPanel.add(productAllocations, BorderLayout.CENTER);
		productAllocationsPanel.setBorder(new EmptyBorder(5,5,5,5));

	  	JPanel controlPanel = new JPanel();
	  	controlPanel.setLayout(new BorderLayout(0,0));
	  	controlPanel.add(okay, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5,5,5,5));

		dialog.getContentPane().setLayout(new BorderLayout(0,0));
	  	dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
	  	dialog.getContentPane().add(productAllocationsPanel, BorderLayout.CENTER);
	  	dialog.pack();

		// The clamped size is used only to work out a centred location. If the dialog is taller
		// than the screen, the height taken is half the screen height.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension  dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height)
	  		dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
	  		dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		// The dialog is modal, so execution waits here until Ok or escape closes it. Only then is
		// the chosen ID read.
		dialog.setVisible(true);

		// Reload the allocation details if a different allocation was chosen
		long selectedAllocationID = productAllocations.getAllocationID();
		if (selectedAllocationID != supplierProduct.getProductAllocation().getProductAllocationID()) {
			LightDateField allocationDate = new LightDateField();
			allocationDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
			float numCases = 0;
			float numPOCases = 0;
			String query = " select tblProduct.BottlesPerCase," +
			               "        SUM(tblPurchaseOrderItem.CasesOrdered)," +
			               "        SUM(tblPurchaseOrderItem.LooseBottlesOrdered)" +
			               " from   tblPurchaseOrderItem" +
			               " left join tblProduct" +
			               " on     tblProduct.ID = tblPurchaseOrderItem.ProductID" +
			               " where  tblPurchaseOrderItem.ProductID = " + productID +
			               " group by tblProduct.BottlesPerCase";
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
				if (resultSet.next()) {
		            int bottlesPerCase = resultSet.getInt(1);
		            int wholeCasesOrdered = resultSet.getInt(2);
					int looseBottlesOrdered = resultSet.getInt(3);
		            // Purchase-order cases are whole cases plus loose bottles as a fraction of a
		            // case. For example, 10 cases and 6 loose bottles at 12 bottles per case give
		            // 10.5. With no order rows it stays 0.
		            numPOCases = (float)wholeCasesOrdered + ((float)looseBottlesOrdered / (float)bottlesPerCase);
				}
			    resultSet.close();
		   }
	       catch (SQLException ex) {
      		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	       }

			query = " select AllocationDate," +
			        "        NumCases" +
			        " from   tblProductAllocation" +
			        " where  ID = " + selectedAllocationID;
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
				if (resultSet.next()) {
					allocationDate.setDate(resultSet.getDate(1));
					numCases = resultSet.getFloat(2);
					// The new allocation starts with zero allocated and taken, so the heading is
					// wrong until the refresh below recomputes the totals. If no row matches the
					// ID, the product keeps its old allocation.
					supplierProduct.setProductAllocation(new SupplierProductAllocation(selectedAllocationID,allocationDate.getText(),numCases,0,0,numPOCases));
				}
			    resultSet.close();
		   }
	       catch (SQLException ex) {
      		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	       }

			try {
  				Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  				allocationsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// With hiding on, which customers appear depends on the new allocation, so the
				// whole query runs again. Otherwise only this column's cells are reloaded in
				// place.
				if (hideCustomerWithNoAllocation.isSelected()) {
					find();
				}
				else {
					allocationsModel.refreshAllocations(column);
				}
  				Params.frame.setCursor(Cursor.getDefaultCursor());
  				setCursor(Cursor.getDefaultCursor());
  				allocationsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
			}
			catch (Exception ex) {
  				Params.frame.setCursor(Cursor.getDefaultCursor());
  				setCursor(Cursor.getDefaultCursor());
  				allocationsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
				throw ex;
			}
		}
	}

   /**
    * Set the order of the allocation products.
    */
	private void reOrderProducts() {
		// On Ok, the new product order is saved and committed, then products and rows are reloaded
		// so the columns follow the new order. On failure the transaction is rolled back, the
		// error appears over the dialog, and the dialog stays open.
		final EscapeDialog dialog = new EscapeDialog(Params.frame, "Products", true);
		ReOrderAllocationProducts products = new ReOrderAllocationProducts(this,dialog);

		JButton okay = new JButton("Ok");
		okay.setPreferredSize(new Dimension(80,22));
		okay.setMnemonic(KeyEvent.VK_O);
		okay.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
			 	try {
					products.save();
					DatabaseManager.commit("db");
					allocationsModel.getSupplierProducts();
					find();
					dialog.dispose();
				}
				catch (Exception ex) {
			 	    try {
		               DatabaseManager.rollback("db");
			 		}
			 		catch (Exception e1) {}
					JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
	    	}
		});

		JPanel okayPanel = new JPanel();
		okayPanel.setLayout(new BorderLayout());
		okayPanel.add(okay, BorderLayout.NORTH);
		okayPanel.setBorder(new EmptyBorder(5,0,0,5));

		products.setBorder(new EmptyBorder(5,5,5,5));
		  
      dialog.getContentPane().setLayout(new BorderLayout(10,0));
	  	dialog.getContentPane().add(okayPanel, BorderLayout.EAST);
	  	dialog.getContentPane().add(products, BorderLayout.CENTER);
	  	dialog.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension  dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height)
	  		dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
	  		dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		// Index 0 is the blank supplier entry, so the list is narrowed only when a real supplier
		// is chosen.
		if (supplier.getSelectedIndex() > 0) {
			products.find(getSupplierID((String)supplier.getSelectedItem()));
		}
		else {
			products.find();
		}
		dialog.setVisible(true);
	}

   /**
    * Displays the customer product allocation details.
    *
	 * @param row The table row.
	 * @param column The column selected.
	 */
	private void allocationDetail(int row, int column) throws Exception {
		if (column == 0) {
			return;
		}
		// Key column column + 1 holds this cell's Allocation. Key columns 0 and 1 give the
		// customer ID and name, so the HTML in display column 0 never has to be parsed.
		Allocation allocation = (Allocation)allocationsModel.getKeyValueAt(row,column+1);
		long customerID = ((Long)allocationsModel.getKeyValueAt(row,0)).longValue();
		String customerName = (String)allocationsModel.getKeyValueAt(row,1);
		long productAllocationID = supplierProducts.elementAt(column-1).getProductAllocation().getProductAllocationID();
		float allocationNumCases = supplierProducts.elementAt(column-1).getProductAllocation().getNumCases();
		float otherCasesAllocated = 0;
		try {
			// Sums what every other customer holds on this allocation. The current customer is
			// excluded so their own amount can be changed up to the remaining cases.
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
			               " select SUM(CasesAllocated)" +
			               " from   tblCustomerProductAllocation" +
			               " where  ProductAllocationID = ?" +
			               " and    CustomerID <> ?");
			try {
				statement.setLong(1,productAllocationID);
				statement.setLong(2,customerID);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) {
					otherCasesAllocated = resultSet.getFloat(1);
				}
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// For example, an allocation of 100 cases with 62.5 held by others gives a cap of 37.5,
		// rounded to two decimals. The cap counts all customers in the database, including ones
		// not shown.
		float maxCases = (float)Params.round(allocationNumCases - otherCasesAllocated,2);
	
		// Reset here because the field is shared across dialogs: a save in an earlier dialog must
		// not make this one update the cell after a cancel.
		saveChanges = false;

		final EscapeDialog dialog = new EscapeDialog(Params.frame, "Customer Product Allocation", true);

		JButton okay = new JButton("Ok");
      TextField customer = new TextField(44);
      TextField productCode = new TextField(8);
      TextField productName = new TextField(35);

  		customer.setEditable(false);
      productCode.setEditable(false);
      productName.setEditable(false);
      customer.setText(customerName);
		productCode.setText(supplierProducts.elementAt(column-1).getProductCode());
      productName.setText(supplierProducts.elementAt(column-1).getProductName());

      final AmountField numCasesAllocated = new AmountField(5);
      final AmountField percentageCasesAllocated = new AmountField(4);
		AmountField numCasesTaken = new AmountField(5);
		JCheckBox email1Sent = new JCheckBox(" Email 1 sent",false);
		JCheckBox email2Sent = new JCheckBox(" Email 2 sent",false);
      final TextArea notes = new TextArea(10,10);

		numCasesAllocated.setAmount(allocation.getNumCasesAllocated());
		percentageCasesAllocated.setAmount(allocation.getPercentageCasesAllocated());
		numCasesTaken.setAmount(allocation.getNumCasesTaken());
 		email1Sent.setSelected(allocation.getEmail1Sent());
 		email2Sent.setSelected(allocation.getEmail2Sent());
      notes.setText(allocation.getNotes());

		// With cases taken hidden, the stored value is replaced by a fresh sum of sales and
		// transfer orders in this allocation's date window. The field still feeds the check
		// against allocated cases below.
		if (!showCasesTaken.isSelected()) {
			long productID = supplierProducts.elementAt(column-1).getProductID();
			String productAllocationDate = supplierProducts.elementAt(column-1).getProductAllocation().getAllocationDate();

			numCasesTaken.setAmount(allocationsModel.getCasesTaken(customerID,productID,productAllocationDate));
		}

      numCasesAllocated.setHorizontalAlignment(JLabel.RIGHT);
      // The two fields follow each other when focus leaves. For example, 15 cases of a 60-case
      // allocation gives 25%, and 25% gives back 15.0, rounded to one decimal.
      numCasesAllocated.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent fe) {
			percentageCasesAllocated.setAmount((numCasesAllocated.getAmount() / allocationNumCases) * 100.0);
         }
      });

      percentageCasesAllocated.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent fe) {
			 	float numCases = (float)Params.round((percentageCasesAllocated.getAmount()/100.0) * (double)allocationNumCases,1);
				numCasesAllocated.setAmount(numCases);
         }
      });

      numCasesTaken.setEditable(false);
      
	   okay.setPreferredSize(new Dimension(80,22));
	   okay.setMnemonic(KeyEvent.VK_O);
	   okay.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
			 	// Rounding to two decimals avoids float noise when comparing against the cap.
			 	// Going over the cap is refused outright and focus returns to the field.
			 	if ((float)Params.round(numCasesAllocated.getAmount(),2) > maxCases) {
					JOptionPane.showMessageDialog(dialog, "Cases allocated: " + numCasesAllocated.getAmount() + " exceeds total available cases: " + maxCases,"Error",JOptionPane.ERROR_MESSAGE);
					numCasesAllocated.requestFocus();
					return;
			 	}
			 	else if ((float)Params.round(numCasesAllocated.getAmount(),2) < (float)Params.round(numCasesTaken.getAmount(),2)) {
					int option = JOptionPane.showConfirmDialog(dialog,"Cases allocated: " + numCasesAllocated.getAmount() + " is less that cases taken: " + numCasesTaken.getAmount() + "\nDo you want to correct this?","Cases Allocated Less Than Cases Taken",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
					if (option == JOptionPane.YES_OPTION) {
						numCasesAllocated.requestFocus();
						return;
					}
			 	}
			 	try {
			 		// The percentage is not stored; it is worked out again from the cases whenever
			 		// rows are loaded.
			 		saveAllocation(customerID,productAllocationID,(float)numCasesAllocated.getAmount(),email1Sent.isSelected(),email2Sent.isSelected(),notes.getText());
					saveChanges = true;
					dialog.dispose();
 				}
 				catch (Exception ex) {
 					JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
 				}
	      }
	   });

	JPanel customerPanel = new JPanel();
  	customerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
  	customerPanel.add(customer);

	JPanel productPanel = new JPanel();
  	productPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
  	productPanel.add(productCode);
  	productPanel.add(new JLabel("  "));
  	productPanel.add(productName);

	JPanel numCasesAllocatedPanel = new JPanel();
  	numCasesAllocatedPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
  	numCasesAllocatedPanel.add(numCasesAllocated);
  	numCasesAllocatedPanel.add(new JLabel("  "));
  	numCasesAllocatedPanel.add(percentageCasesAllocated);
  	numCasesAllocatedPanel.add(new JLabel("%"));

	JPanel numCasesTakenPanel = new JPanel();
  	numCasesTakenPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
  	numCasesTakenPanel.add(numCasesTaken);

	JPanel emailSentPanel = new JPanel();
  	emailSentPanel.setLayout(new FlowLayout(FlowLayout.CENTER,20,0));
  	emailSentPanel.add(email1Sent);
  	emailSentPanel.add(email2Sent);

	JPanel notesPanel = new JPanel();
  	notesPanel.setLayout(new BorderLayout(0,0));
  	notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);

	JPanel labelsPanel = new JPanel();
	// The labels column and the fields column must have the same row count, 4 or 5 depending on
	// whether the cases-taken row is shown. Spacing differs under the Mac look and feel.
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
		if (showCasesTaken.isSelected()) {
		 	labelsPanel.setLayout(new GridLayout(5,0,0,10));
		}
		else {
		 	labelsPanel.setLayout(new GridLayout(4,0,0,10));
		}
	}
	else {
		if (showCasesTaken.isSelected()) {
		 	labelsPanel.setLayout(new GridLayout(5,0,0,7));
		}
		else {
		 	labelsPanel.setLayout(new GridLayout(4,0,0,7));
		}
	}
  	labelsPanel.add(new JLabel("Customer: "));
  	labelsPanel.add(new JLabel("Product: "));
  	labelsPanel.add(new JLabel("Cases allocated: "));
	if (showCasesTaken.isSelected()) {
	  	labelsPanel.add(new JLabel("Cases taken: "));
	}
  	labelsPanel.add(new JLabel("Notes: "));

	JPanel fieldsPanel = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
		if (showCasesTaken.isSelected()) {
		 	fieldsPanel.setLayout(new GridLayout(5,0,0,0));
		}
		else {
		 	fieldsPanel.setLayout(new GridLayout(4,0,0,0));
		}
	}
	else {
		if (showCasesTaken.isSelected()) {
		 	fieldsPanel.setLayout(new GridLayout(5,0,0,3));
		}
		else {
		 	fieldsPanel.setLayout(new GridLayout(4,0,0,3));
		}
	}
  	fieldsPanel.add(customerPanel);
  	fieldsPanel.add(productPanel);
  	fieldsPanel.add(numCasesAllocatedPanel);
	if (showCasesTaken.isSelected()) {
	  	fieldsPanel.add(numCasesTakenPanel);
	}
  	// An empty cell lines up with the Notes label, because the notes area itself is placed below
  	// the grid in the panel's centre.
  	fieldsPanel.add(new JLabel());

	JPanel allocationDetailsPanel = new JPanel();
  	allocationDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
  	allocationDetailsPanel.add(labelsPanel);
  	allocationDetailsPanel.add(fieldsPanel);
  	
	JPanel allocationPanel = new JPanel();
  	allocationPanel.setLayout(new BorderLayout(0,0));
  	allocationPanel.add(allocationDetailsPanel, BorderLayout.NORTH);
  	allocationPanel.add(notesPanel, BorderLayout.CENTER);
	allocationPanel.setBorder(new EmptyBorder(5,5,5,5));

	JPanel controlPanel = new JPanel();
	controlPanel.setLayout(new BorderLayout(0,0));
  	controlPanel.add(okay, BorderLayout.NORTH);
	controlPanel.setBorder(new EmptyBorder(5,5,5,5));

  	dialog.getContentPane().setLayout(new BorderLayout(0,0));
  	dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
  	dialog.getContentPane().add(allocationPanel, BorderLayout.WEST);
  	dialog.getContentPane().add(emailSentPanel, BorderLayout.SOUTH);
  	dialog.pack();

	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension  dialogSize = dialog.getSize();
	if (dialogSize.height > screenSize.height)
  		dialogSize.height = screenSize.height / 2;
	if (dialogSize.width > screenSize.width)
  		dialogSize.width = screenSize.width;
	dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	// Modal: the code below runs only after the dialog has closed, and uses saveChanges to tell a
	// save from a cancel.
	dialog.setVisible(true);

	// The key-side Allocation is updated in place, and its text is copied to the display cell.
	// Totals for the column are then recomputed from all rows so the heading reflects the new
	// amount.
	if (saveChanges) {
		allocation.setNumCasesAllocated((float)numCasesAllocated.getAmount());
		allocation.setPercentageCasesAllocated((float)percentageCasesAllocated.getAmount());
		allocation.setEmail1Sent(email1Sent.isSelected());
		allocation.setEmail2Sent(email2Sent.isSelected());
		allocation.setNotes(notes.getText());

		allocationsModel.setValueAt(allocation.getDetails(), row, column);
	   allocationsModel.refreshSupplierProductAllocation(column);
	   
		String heading = allocationsModel.getColumnName(column);
		JTableHeader th = allocationsTable.getTableHeader();
		TableColumnModel tcm = th.getColumnModel();
		// Headers are indexed by view position, so the model column is converted in case the user
		// has dragged columns.
		TableColumn tc = tcm.getColumn(allocationsTable.convertColumnIndexToView(column));

		tc.setHeaderValue(heading);
		th.repaint();
	}
	}

   /**
    * Distributes the allocation cases amongst the available customers.
    *
	 * @param column The column selected.
	 */
	private void createAllocations(int column) {
		// Writes the share-based allocations, then reloads the column's cells from the database.
		// The wait cursors are reset on both success and failure, and errors are shown instead of
		// rethrown.
		try {
	  		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  		allocationsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			allocationsModel.createAllocations(column);
			
			allocationsModel.refreshAllocations(column);
	  		Params.frame.setCursor(Cursor.getDefaultCursor());
	  		setCursor(Cursor.getDefaultCursor());
	  		allocationsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
		}
		catch (Exception ex) {
	  		Params.frame.setCursor(Cursor.getDefaultCursor());
	  		setCursor(Cursor.getDefaultCursor());
	  		allocationsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
   /**
    * Saves an allocation.
    *
	 * @param customerID The customer ID.
	 * @param productAllocationID The product allocation ID.
	 * @param numCasesAllocated The number of cases allocated.
	 * @param email1SentVal TRUE if e-mail 1 sent to customer.
	 * @param email2SentVal TRUE if e-mail 2 sent to customer.
	 * @param notes Notes.
	 */
	private void saveAllocation(long customerID, long productAllocationID, float numCasesAllocated, boolean email1SentVal, boolean email2SentVal, String notes) throws Exception {
		// Looks for an existing row for this customer and allocation. It updates that row or
		// inserts a new one with zero cases taken, then commits at once. The email flags are
		// stored as T or F.
		boolean exists = false;
		String query = " select 0" +
		               " from   tblCustomerProductAllocation" +
		               " where  CustomerID = " + customerID +
		               " and    ProductAllocationID = " + productAllocationID;
	    try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
	        if (resultSet.next()) {
				exists = true;
			}
	        resultSet.close();
		}
		catch (SQLException ex) {
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		String saveStatement = "";
		String email1Sent = "'F'";
		if (email1SentVal) {
			email1Sent = "'T'";
		}
		String email2Sent = "'F'";
		if (email2SentVal) {
			email2Sent = "'T'";
		}
		// Notes are escaped and quoted. A null notes value is joined in as the word null, which
		// SQL reads as a NULL.
		if (notes != null) {
			notes = "'" + StringManager.SQLStringFormat(notes) + "'";
		}

		if (exists) {
			saveStatement = " update tblCustomerProductAllocation" +
			                " set    CasesAllocated = " + numCasesAllocated +
			                ",        Email1Sent = " + email1Sent +
			                ",        Email2Sent = " + email2Sent +
			                ",        Notes = " + notes +
			                " where  CustomerID = " + customerID +
			                " and    ProductAllocationID = " + productAllocationID;
		}
		else {
			saveStatement = " insert into tblCustomerProductAllocation" +
											"   (CustomerID," +
											"    ProductAllocationID," +
											"    CasesAllocated," +
											"    CasesTaken," +
											"    Email1Sent," +
											"    Email2Sent," +
											"    Notes)" +
			                " values (" + customerID + "," + productAllocationID + "," + numCasesAllocated + "," + 0 + "," + email1Sent + "," + email2Sent + "," + notes + ")";
		}
		// On an SQL failure the transaction is rolled back before the error is rethrown, so a
		// failed save leaves nothing pending.
		try {
			DatabaseManager.executeUpdate("db_statement",saveStatement);
	      DatabaseManager.commit("db");
		}
		catch (SQLException ex) {
	      try {
	         DatabaseManager.rollback("db");
			}
			catch (Exception e1) {}
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

   /**
    * Gets the allocation years for the selected supplier.
    */
	private void getYears() throws Exception {
		// The year list always starts with a blank entry, meaning no year filter. Rows come
		// ordered by date, so years are added in ascending order.
		Vector years = new Vector();
	  	years.addElement("");
		LightDateField allocationDate = new LightDateField();
		allocationDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
	
		String query = " select AllocationDate" +
		               " from   tblProductAllocation";
		// With the blank supplier selected, years are taken from the allocations of every product.
		if (supplier.getSelectedIndex() > 0) {
			query = query + " where  ProductID in (select ID from tblProduct where SupplierID = " + getSupplierID((String)supplier.getSelectedItem()) + ")";
		}
		query = query + " order by AllocationDate, ProductID";

	    try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
	        while (resultSet.next()) {
				allocationDate.setDate(resultSet.getDate(1));
				int year = (allocationDate.getDate()).get(Calendar.YEAR);
				// Each year is added once. For example, two allocations in one year and one in the
				// next give the blank entry plus those two years.
				if (years.indexOf("" + year) < 0) {
	  				years.addElement("" + year);
				}
	        }
	        resultSet.close();
		}
		catch (SQLException ex) {
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
      allocationYear.setDataList(years);
   }

   /**
    * Gets the supplier name.
    *
    * @param supplierID The supplier ID.
    * @return The supplier name.
	 */
	private String getSupplierName(int supplierID) {
		String supplierName = null;
		// Looks up the name at the same index as the ID in the parallel lists, and returns null
		// for an unknown ID.
		int i = supplierIDs.indexOf(new Integer(supplierID));
		if (i >= 0) {
			supplierName = (String)supplierNames.elementAt(i);
		}
		return supplierName;
	}

   /**
    * Gets the supplier ID.
    *
    * @param supplierName The supplier name.
    * @return The supplier ID.
	 */
	private int getSupplierID(String supplierName) {
		// An unknown name, including the blank entry, gives 0, which matches no supplier in the
		// queries that use it.
		Integer supplierID = new Integer(0);
		int i = supplierNames.indexOf(supplierName);
		if (i >= 0) {
			supplierID = (Integer)supplierIDs.elementAt(i);
		}
		return supplierID.intValue();
	}

   /**
    * Gets the suppliers.
    */
	private void getSuppliers() throws Exception {
		// Both lists are rebuilt together so that the indexes stay aligned. The blank entry with
		// ID 0 always comes first.
		supplierIDs.removeAllElements();
		supplierNames.removeAllElements();
		supplierIDs.addElement(new Integer(0));
		supplierNames.addElement("");
	
	   // Only suppliers of type 1 that own at least one product marked as having allocations are
	   // listed, sorted by name.
	   String query = " select ID," +
                     "\t Name" +
                     " from\t tblSupplier" +
                     " where  SupplierType = 1" +
                     " and    ID in (select SupplierID from tblProduct where HasAllocations = 'T')" +
                     " order by Name";

	    try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
	        while (resultSet.next()) {
	            int supplierID = resultSet.getInt(1);
	            String supplierName = resultSet.getString(2);
	            if (supplierName != null)
	            	supplierName = supplierName.trim();

	            supplierIDs.addElement(new Integer(supplierID));
	            supplierNames.addElement(supplierName);
	        }
	        resultSet.close();
		}
		catch (SQLException ex) {
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		supplier.setDataList(supplierNames);
      supplier.setPreferredSize(new Dimension(400,20));
   }

	
   /**
    * Deletes an allocation.
    *
	 * @param row The table row.
	 * @param column The column selected.
	 */
	public void deleteAllocation(int row, int column) throws Exception {
		// The cell's customer, allocation and in-memory Allocation are read before the delete, so
		// the cell can be blanked afterwards without reloading.
		long customerID = ((Long)allocationsModel.getKeyValueAt(row,0)).longValue();
		long productAllocationID = supplierProducts.elementAt(column-1).getProductAllocation().getProductAllocationID();
		Allocation allocation = (Allocation)allocationsModel.getKeyValueAt(row,column+1);

		String saveStatement = " delete from tblCustomerProductAllocation" +
		                       " where  CustomerID = " + customerID +
		                       " and    ProductAllocationID = " + productAllocationID;
		try {
			DatabaseManager.executeUpdate("db_statement",saveStatement);
	      DatabaseManager.commit("db");
		}
		catch (SQLException ex) {
	      try {
	         DatabaseManager.rollback("db");
			}
			catch (Exception e1) {}
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// Only the case counts are zeroed. The notes and email flags stay in the object, so a cell
		// with notes still shows them until the next find.
		allocation.setNumCasesAllocated(0f);
		allocation.setPercentageCasesAllocated(0f);

		allocationsModel.setValueAt(allocation.getDetails(), row, column);

	   allocationsModel.refreshSupplierProductAllocation(column);

		String heading = allocationsModel.getColumnName(column);
		JTableHeader th = allocationsTable.getTableHeader();
		TableColumnModel tcm = th.getColumnModel();
		TableColumn tc = tcm.getColumn(allocationsTable.convertColumnIndexToView(column));

		tc.setHeaderValue(heading);
		th.repaint();
	}

   /**
    * Initializes this panel.
    */

	public void init() {
		// Resetting both indexes means the next choice of any non-blank supplier or year counts as
		// a change and triggers a reload.
		currentSupplierIndex = 0;
		currentAllocationYearIndex = 0;

		try {
			getSuppliers();
		}
		catch (Exception ex) {
 			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
   /**
    * Clears the filter.
    */

	public void clearFilter() {
		// Selecting index 0 picks the blank supplier, and the setter may itself fire the supplier
		// listener. find then runs with the cleared filter.
		supplier.setSelectedIndex(0);
		hideCustomerWithNoAllocation.setSelected(false);
		find();
	}

   /**
    * Clears the data.
    */
	public void clear() {
		// clear fires a structure change that recreates the columns, so widths and renderers have
		// to be applied again.
		clearFilter();
		allocationsModel.clear();
		setColumnSizes();
		setColumnCells();
	}

   /**
    * Finds and displays the customer allocations.
    */
	public void find() {
		// The wait cursor goes on the frame, this panel and the header. The model's own error is
		// only shown here, and the column setup below still runs.
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		allocationsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			allocationsModel.executeQuery();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(Params.frame, e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}

		// executeQuery ends with fireTableChanged(null), which makes JTable recreate its columns.
		// The widths and renderers set earlier are therefore gone and must be applied again.
		setColumnSizes();
		setColumnCells();

		// With no rows the model is reset and the columns prepared again. Otherwise the first row
		// is selected, because the rebuild cleared the selection.
		if (allocationsModel.getRowCount() < 1) {
			allocationsModel.clear();
			allocationsModel.clear();
			setColumnSizes();
			setColumnCells();
		}
		else {
			allocationsTable.addRowSelectionInterval(0,0);
			allocationsTable.requestFocus();
		}
		
		// Totals for each product are recomputed from the rows just loaded, so hidden customers
		// are left out. Headings are then pushed into the header columns, which hold the values
		// copied when the columns were created.
		for (int col = 1 ; col < allocationsModel.getColumnCount() ; col++) {
			try {
				allocationsModel.refreshSupplierProductAllocation(col);
			}
			catch (Exception e) {}
			
			String heading = allocationsModel.getColumnName(col);
			JTableHeader th = allocationsTable.getTableHeader();
			TableColumnModel tcm = th.getColumnModel();
			TableColumn tc = tcm.getColumn(col);
			
			tc.setHeaderValue(heading);
			th.repaint();
		}

  		Params.frame.setCursor(Cursor.getDefaultCursor());
  		setCursor(Cursor.getDefaultCursor());
  		allocationsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	}
	
   /**
    * Adds a row.
    */
	public void add() {}

   /**
    * Saves the table data.
    */
	public void save() throws Exception {}

   /**
    * Deletes a allocation.
    */
	public void delete() throws Exception {
		// The view column is converted to a model column. With hiding on, the query runs again, so
		// a customer left without allocations drops out of the table.
		deleteAllocation(allocationsTable.getSelectedRow(),allocationsTable.convertColumnIndexToModel(allocationsTable.getSelectedColumn()));
		if (hideCustomerWithNoAllocation.isSelected()) {
			find();
		}
	}

   /* 
    * The table model class
    */
    class AllocationsModel extends AbstractTableModel {
        /**
         * rows holds what is displayed: customer HTML and then one detail string per product. keys
         * holds, in the same order, the customer ID, the name and one Allocation per product, so a
         * display column c matches key column c + 1.
         */
        Vector<Vector<Object>> rows = new Vector();
        Vector<Vector<Object>> keys = new Vector();

        public AllocationsModel() {}

      /**
       * Builds both lists from scratch. It loads every customer allocation for the current
       * products in one query, then walks each customer matching the filters and pairs them by
       * customer and allocation ID. Each product's allocated total is added up on the way.
       */
      public void executeQuery() throws Exception {
			rows = new Vector();
			keys = new Vector();

			String productAllocationIDs = "";
         for (int i = 0 ; i < supplierProducts.size() ; i++) {
         	// Totals are zeroed first because the loop below adds each customer's cases onto them.
         	supplierProducts.elementAt(i).getProductAllocation().setNumCasesAllocated(0);
	         long productAllocationID = supplierProducts.elementAt(i).getProductAllocation().getProductAllocationID();
	         if (!productAllocationIDs.equals("")) {
	         	productAllocationIDs = productAllocationIDs + ",";
	         }
	         productAllocationIDs = productAllocationIDs + "" + productAllocationID;
			}

			Vector<CustomerProductAllocation> customerProductAllocations = new Vector();
			// With no products there is nothing to look up, so the query is skipped and every cell
			// stays empty.
			if (!productAllocationIDs.equals("")) {
				String query2 = " select CustomerID," +
				                "        ProductAllocationID," +
				                "        CasesAllocated," +
				                "        CasesTaken," +
				                "        Email1Sent," +
				                "        Email2Sent," +
				                "        Notes" +
				                " from   tblCustomerProductAllocation" +
				                " where  ProductAllocationID in (" + productAllocationIDs + ")";
			    try {
					ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
			        while (resultSet2.next()) {
						long customerID = resultSet2.getLong(1);
						long productAllocationID = resultSet2.getLong(2);
			  			float numCasesAllocated = resultSet2.getFloat(3);
			  			float numCasesTaken = resultSet2.getFloat(4);
			  			String email1SentStr = resultSet2.getString(5);
			  			String email2SentStr = resultSet2.getString(6);
			  			String notes = resultSet2.getString(7);

						boolean email1Sent = false;
						if (email1SentStr != null && email1SentStr.equals("T")) {
							email1Sent = true;
						}
						boolean email2Sent = false;
						if (email2SentStr != null && email2SentStr.equals("T")) {
							email2Sent = true;
						}
						if (notes != null) {
							notes = notes.trim();
						}

						customerProductAllocations.addElement(new CustomerProductAllocation(customerID,productAllocationID,numCasesAllocated,numCasesTaken,email1Sent,email2Sent,notes));
			        }
			        resultSet2.close();
				}
				catch (SQLException ex) {
			        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}

			String whereClause = " where     HasAllocations = 'T'";

		   // IF SECURITY AND SALES REP RESTRICTIONS ARE ENABLED AND THE USER IS NOT THE SYSTEM USER
		   // THEN IDENTIFY WETHER THE USER HAS SALES REP RESTRICTIONS
		   if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
		      boolean restrictCustomerBySalesRep = false;
		      String query = " select RestrictCustomerBySalesRep" +
		                     " from   tblAccessRights" +
		                     " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
		
		       try {
		           ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
		
		           if (resultSet.next()) {
		               String restrictCustomerBySalesRepStr = resultSet.getString(1);
		               if (restrictCustomerBySalesRepStr != null && restrictCustomerBySalesRepStr.equals("T"))
		                   restrictCustomerBySalesRep = true;
		           }
		           resultSet.close();
		       }
		       catch (SQLException ex) {
		           throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		       }
		
		       // IF THE USER HAS SALES REP RESTRICTIONS
		       // THEN SET THE TABLE DATA COLLECTION WHERE CLAUSE
		       if (restrictCustomerBySalesRep) {
		           if (whereClause == null) {
		               whereClause = " where  ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(Params.userID) + "' or SalesRep in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
		           }
		           else {
		               whereClause = whereClause + " and    ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(Params.userID) + "' or SalesRep in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
		           }
		       }
			}

			String query = " select ID," +
			               "        TradingName" +
			               " from   tblCustomer";
			if (whereClause != null) {
				query = query + whereClause;
			}
			query = query + " order by TradingName";
		    try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
		        while (resultSet.next()) {
					long customerID = resultSet.getLong(1);
					String customerName = resultSet.getString(2);
					if (customerName != null) {
						customerName = customerName.trim();
					}

					boolean customerHasAllocations = false;
					Vector<Allocation> customerAllocations = new Vector();
					// Builds one Allocation per product in column order, so index i here lands at
					// display column i + 1. A customer with no matching record gets zero cases and
					// empty notes.
					for (int i = 0 ; i < supplierProducts.size() ; i++) {
						long productAllocationID = supplierProducts.elementAt(i).getProductAllocation().getProductAllocationID();
						long productID = supplierProducts.elementAt(i).getProductID();
						String allocationDate = supplierProducts.elementAt(i).getProductAllocation().getAllocationDate();
						float allocationNumCases = supplierProducts.elementAt(i).getProductAllocation().getNumCases();

			  			float numCasesAllocated = 0f;
			  			float percentageCasesAllocated = 0f;
			  			float numCasesTaken = 0f;
			  			boolean email1Sent = false;
			  			boolean email2Sent = false;
			  			String notes = "";
			  			// Linear search of all loaded records. The break stops at the first match
			  			// for this customer and allocation.
			  			for (int j = 0 ; j < customerProductAllocations.size() ; j++) {
							if (customerProductAllocations.elementAt(j).getCustomerID() == customerID &&
							    customerProductAllocations.elementAt(j).getProductAllocationID() == productAllocationID) {
					  			numCasesAllocated = customerProductAllocations.elementAt(j).getNumCasesAllocated();
					  			numCasesTaken = customerProductAllocations.elementAt(j).getNumCasesTaken();
					  			email1Sent = customerProductAllocations.elementAt(j).getEmail1Sent();
					  			email2Sent = customerProductAllocations.elementAt(j).getEmail2Sent();
					  			notes = customerProductAllocations.elementAt(j).getNotes();

								supplierProducts.elementAt(i).getProductAllocation().setNumCasesAllocated(supplierProducts.elementAt(i).getProductAllocation().getNumCasesAllocated() + numCasesAllocated);
								// For example, 12 cases of a 48-case allocation gives 25.
								percentageCasesAllocated = (numCasesAllocated / allocationNumCases) * 100;

								if (numCasesAllocated > 0) {
									customerHasAllocations = true;
								}

								break;
							}
			  			}
						customerAllocations.addElement(new Allocation(numCasesAllocated,percentageCasesAllocated,numCasesTaken,email1Sent,email2Sent,notes));
			  		}

					// A customer is kept if any product has a positive allocation. Records holding
					// only notes or zero cases do not count.
					if (hideCustomerWithNoAllocation.isSelected() && !customerHasAllocations) {
						continue;
					}

					String customerSalesRep = "";
			        // Collects the customer's sales rep names into a comma-separated list shown
			        // under the name, skipping null or empty names. It uses db_statement2 while
			        // the customer result set from db_statement is still open.
			        String query2 = " select tblUser.UserName" +
			                        " from   tblCustomerSalesRep" +
			                        " left join tblUser" +
			                        " on     tblUser.UserID = tblCustomerSalesRep.SalesRep" +
			                        " where  tblCustomerSalesRep.CustomerID = " + customerID;
			        ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
			        while (resultSet2.next()) {
			            String salesRepName = resultSet2.getString(1);
			            if (salesRepName != null && !salesRepName.equals("")) {
			            	if (!customerSalesRep.equals("")) {
								customerSalesRep = customerSalesRep + ", ";
							}
			                customerSalesRep = customerSalesRep + salesRepName.trim();
						}
					}
					resultSet2.close();

					Vector<Object> newRow = new Vector();
					// Display column 0 is HTML with the name in bold and the reps below. The
					// remaining columns take each Allocation's detail text, which is null when it
					// has no cases and no notes.
					newRow.addElement("<html><font face=\"Arial\" size=\"2\"><b>" + customerName + "</b></font><br><font face=\"Arial\" size=\"2\" color=\"blue\">" + customerSalesRep + "</font></html");
					for (int i = 0 ; i < customerAllocations.size() ; i++) {
						newRow.addElement(customerAllocations.elementAt(i).getDetails());
					}
					rows.addElement(newRow);

					// The key row keeps the raw ID and name, and the Allocation objects
					// themselves, so later edits update the objects in place.
					Vector<Object> newKey = new Vector();
					newKey.addElement(new Long(customerID));
					newKey.addElement(customerName);
					for (int i = 0 ; i < customerAllocations.size() ; i++) {
						newKey.addElement(customerAllocations.elementAt(i));
					}
					keys.addElement(newKey);
		        }
		        resultSet.close();
			}
		    catch (SQLException ex) {
		        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			
			try {
				// A null event makes JTable treat the whole structure as changed, recreating its
				// columns and clearing the selection; find reapplies both.
				fireTableChanged(null);
			}
			catch (Exception e) {}
		}

     /**
      * Get all supplier products, product allocation details and cases ordered.
      */
     private void getSupplierProducts() throws Exception {
     		// Replaces the product list, which defines the table columns. It should be followed by
     		// find so that the rows match the new columns.
     		supplierProducts = new Vector();
     		
         LightDateField allocationDate = new LightDateField();
	      allocationDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         LightDateField allocationDateFrom = new LightDateField();
	      allocationDateFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         LightDateField allocationDateTo = new LightDateField();
	      allocationDateTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

         String query = " select ID," +
                        "        ProductCode," +
                        "        ProductName" +
                        " from   tblProduct" +
                        " where  SupplierID = " + getSupplierID((String)supplier.getSelectedItem()) +
                        " and    HasAllocations = 'T'";
			// With a year selected, only products that have an allocation dated within that year
			// are kept. The allocation used for each product is still its latest one by date.
			if (allocationYear.getSelectedIndex() > 0) {
				allocationDateFrom.setDate("1-Jan-" + allocationYear.getSelectedItem());
				allocationDateTo.setDate("31-Dec-" + allocationYear.getSelectedItem());

				query = query + " and    ID in (select DISTINCT ProductID from tblProductAllocation where AllocationDate between " + allocationDateFrom.getDBQueryDate() + " and " + allocationDateTo.getDBQueryDate() + ")";
			}
         // The sequence number saved by the reorder dialog decides the column order, with product
         // code breaking ties.
         query = query + " order by AllocationSeqNo, ProductCode";
         try {
             ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);

             while (resultSet.next()) {
	            long productID = resultSet.getLong(1);
	            String productCode = resultSet.getString(2);
	            String productName = resultSet.getString(3);
				if (productCode != null) {
					productCode = productCode.trim();
				}
				if (productName != null) {
					productName = productName.trim();
				}

			   // GET THE NUMBER OF CASES ORDERED ON PO
		      float numPOCases = 0;                  
			   // Same purchase-order sum as in chooseProductAllocation. For example, 4 cases and 3
			   // loose bottles at 6 per case give 4.5.
			   String query2 = " select tblProduct.BottlesPerCase," +
			               "        SUM(tblPurchaseOrderItem.CasesOrdered)," +
			               "        SUM(tblPurchaseOrderItem.LooseBottlesOrdered)" +
			               " from   tblPurchaseOrderItem" +
			               " left join tblProduct" +
			               " on     tblProduct.ID = tblPurchaseOrderItem.ProductID" +
			               " where  tblPurchaseOrderItem.ProductID = " + productID +
			               " group by tblProduct.BottlesPerCase";
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				if (resultSet2.next()) {
		            int bottlesPerCase = resultSet2.getInt(1);
		            int wholeCasesOrdered = resultSet2.getInt(2);
					int looseBottlesOrdered = resultSet2.getInt(3);
		            numPOCases = (float)wholeCasesOrdered + ((float)looseBottlesOrdered / (float)bottlesPerCase);
				}
			    resultSet2.close();

		      // GET THE LATEST PRODUCT ALLOCATION
	        	long productAllocationID = 0;
	        	float numCases = 0;
	        	SupplierProductAllocation supplierProductAllocation = new SupplierProductAllocation();
				// Descending date order makes the first row the most recent allocation, and only
				// that row is read.
				query2 = " select ID," +
				         "        AllocationDate," +
			           "        NumCases" +
			           " from   tblProductAllocation" +
			           " where  ProductID = " + productID +
			           " order by AllocationDate desc";
				resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				if (resultSet2.next()) {
					productAllocationID = resultSet2.getLong(1);
					allocationDate.setDate(resultSet2.getDate(2));
					numCases = resultSet2.getFloat(3);
					supplierProductAllocation = new SupplierProductAllocation(productAllocationID,allocationDate.getText(),numCases,0,0,numPOCases);
				}
			    resultSet2.close();

				// Products with no allocation keep the empty default object with zero cases.
				// These, and products whose latest allocation has zero cases, get no column.
				if (supplierProductAllocation.getNumCases() != 0) {
					supplierProducts.addElement(new SupplierProduct(productID,productCode,productName,supplierProductAllocation));
				}
			}
	      resultSet.close();
			
       }
       catch (SQLException ex) {
           throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
       }
    }

        /**
         * Cases taken for one customer against one product allocation. The window starts at the
         * allocation date, inclusive. If the product has a later allocation, the date of the first
         * row returned becomes the exclusive end; with the ascending order that is the next
         * one. If there is no later allocation, the window has no end.
         */
        private float getCasesTaken(long customerID, long productID, String productAllocationDate) throws Exception {
			float numCasesTaken = 0;

			LightDateField orderPlacedDateFrom = new LightDateField();
			orderPlacedDateFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
			// If the stored date text does not parse, the error is ignored and the lower bound
			// uses whatever the field then holds.
			try {
				orderPlacedDateFrom.setDate(productAllocationDate);
			}
			catch (Exception e) {}
			LightDateField orderPlacedDateTo = new LightDateField();
			orderPlacedDateTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

			String query = " select AllocationDate" +
			               " from   tblProductAllocation" +
			               " where  ProductID = " + productID +
			               " and    AllocationDate > " + orderPlacedDateFrom.getDBQueryDate() +
			               " order by AllocationDate";
	
		    try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement2",query);
		        if (resultSet.next()) {
					orderPlacedDateTo.setDate(resultSet.getDate(1));
				}
		        resultSet.close();
			}
			catch (SQLException ex) {
		        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

		   // GET THE QUANTITY ORDERED FOR PRODUCTS ON SALES ORDERS FOR THE CUSTOMER AND ALLOCATION DATES
	      query = " select tblProduct.BottlesPerCase," +
	               "        SUM(tblSalesOrderItem.CasesOrdered)," +
	               "        SUM(tblSalesOrderItem.BottlesOrdered)," +
	               "        SUM(tblSalesOrderItem.TotalBottlesReLanded)" +
	               " from   (tblSalesOrderItem" +
	               " left join tblSalesOrder" +
	               " on     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
	               " left join tblProduct" +
	               " on     tblProduct.ID = tblSalesOrderItem.ProductID" +
	               " where  tblSalesOrderItem.ProductID = " + productID +
	               " and    tblSalesOrder.CustomerID = " + customerID +
	               " and    tblSalesOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
	      // Empty text means no later allocation was found, so sales are counted with no end date.
	      if (!orderPlacedDateTo.getText().equals("")) {
				query = query + " and tblSalesOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();
			}
	      query = query + " group by tblProduct.BottlesPerCase";
		   try {
		       ResultSet resultSet = DatabaseManager.executeQuery("db_statement2",query);
		       if (resultSet.next()) {
		            int bottlesPerCase = resultSet.getInt(1);
		            int wholeCasesOrdered = resultSet.getInt(2);
					int looseBottlesOrdered = resultSet.getInt(3);
					int totalBottlesReLanded = resultSet.getInt(4);
		            // Sold cases minus relanded bottles converted to cases. For example, 5 cases
		            // and 6 bottles at 12 per case make 5.5, and 12 relanded bottles take off 1,
		            // giving 4.5.
		            float totalCasesOrdered = (float)wholeCasesOrdered + ((float)looseBottlesOrdered / (float)bottlesPerCase);
		            float totalCasesReLanded = (float)totalBottlesReLanded / (float)bottlesPerCase;
		            numCasesTaken = numCasesTaken + totalCasesOrdered;
		            numCasesTaken = numCasesTaken - totalCasesReLanded;
		        }
		        resultSet.close();
		   }
		   catch (SQLException ex) {
		        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		   }

		   query = " select tblProduct.BottlesPerCase," +
		            "        SUM(tblTransferOrderItem.CasesTransferred)," +
		            "        SUM(tblTransferOrderItem.BottlesTransferred)" +
		            " from   ((tblTransferOrderItem" +
		            " left join tblTransferOrder" +
		            " on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
			         " left join tblProduct" +
			         " on     tblProduct.ID = tblTransferOrderItem.ProductID)" +
			         " left join tblWarehouse" +
			         " on     tblWarehouse.ID = tblTransferOrder.WarehouseID" +
		            " where  tblTransferOrderItem.ProductID = " + productID;
		   // These customers take their transfers from fixed warehouses
		   if (customerID == 208) {
				query = query + " and    tblWarehouse.ID = 4";
			}
		   else if (customerID == 4979) {
				query = query + " and    tblWarehouse.ID = 9";
			}
			else {
				// Other customers are matched through the warehouse reserved for them. Transfers
				// are added to the cases taken.
				query = query + " and    tblWarehouse.ReserveCustomerID = " + customerID;
			}
			query = query + " and    tblTransferOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
			if (!orderPlacedDateTo.getText().equals("")) {
				query = query + " and tblTransferOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();
			}
		   query = query + " group by tblProduct.BottlesPerCase";
		   try {
		       ResultSet resultSet = DatabaseManager.executeQuery("db_statement2",query);
		       if (resultSet.next()) {
		            int bottlesPerCase = resultSet.getInt(1);
		            int wholeCasesTransferred = resultSet.getInt(2);
		            int looseBottlesTransferred = resultSet.getInt(3);
		            float totalCasesTransferred = (float)wholeCasesTransferred + ((float)looseBottlesTransferred / (float)bottlesPerCase);
		            numCasesTaken = numCasesTaken + totalCasesTransferred;
		        }
		        resultSet.close();
		   }
		   catch (SQLException ex) {
		        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		   }
		   return numCasesTaken;
	    }

		 /**
		  * Creates the customer product allocations from the customers' allocation share percentages,
		  * rounded to the nearest half case. Does nothing if cases have already been allocated.
		  *
	 	  * @param column The column to be updated.
	 	  */
		 public void createAllocations(int column) throws Exception {
		 	// Refuses to run once any cases exist on the allocation. Otherwise it inserts one row
		 	// per customer share and commits all of them together, or rolls back on any error.
		 	long productID = supplierProducts.elementAt(column-1).getProductID();
		 	long productAllocationID = supplierProducts.elementAt(column-1).getProductAllocation().getProductAllocationID();
		 	float allocationNumCases = supplierProducts.elementAt(column-1).getProductAllocation().getNumCases();
		 	float numAllocatedCases = 0;
	
			String query2 = " select SUM(CasesAllocated)" +
			                " from   tblCustomerProductAllocation" +
			                " where  ProductAllocationID = " + productAllocationID;
			try {
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				if (resultSet2.next()) {
					numAllocatedCases = resultSet2.getFloat(1);
				}
				resultSet2.close();
			}
			catch (SQLException ex) {
			    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// The refusal is shown as a message and the method returns normally, so the caller
			// still reloads the column.
			if (numAllocatedCases > 0) {
				JOptionPane.showMessageDialog(Params.frame, "Cases have already been allocated to customers","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}

			boolean productHasCustomerShare = false;
			query2 = " select 0" +
			         " from   tblProductAllocationCustomerShare" +
			         " where  ProductID = " + productID;
			try {
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				if (resultSet2.next()) {
	 				productHasCustomerShare = true;
				}
				resultSet2.close();
		   }
	       catch (SQLException ex) {
 		    	try {
	               DatabaseManager.rollback("db");
				}
				catch (Exception e1) {}
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	       }
	       catch (Exception ex) {
 		    	try {
	               DatabaseManager.rollback("db");
				}
				catch (Exception e1) {}
	            throw ex;
			}

			query2 = " select tblProductAllocationCustomerShare.CustomerID," +
			         "        tblCustomer.TradingName," +
			         "        tblProductAllocationCustomerShare.AllocationPercentage" +
			         " from   tblProductAllocationCustomerShare" +
			         " left join tblCustomer" +
			         " on     tblCustomer.ID = tblProductAllocationCustomerShare.CustomerID";
	 	 	// Products with their own share rows use them. Otherwise the shares stored under
	 	 	// product ID 0 are used instead.
	 	 	if (productHasCustomerShare) {
			 	query2 = query2 + " where  tblProductAllocationCustomerShare.ProductID = " + productID;
	 	 	}
			else {
			 	query2 = query2 + " where  tblProductAllocationCustomerShare.ProductID = 0";
			}
			try {
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				while (resultSet2.next()) {
	 				long customerID = resultSet2.getLong(1);
	 				String tradingName = resultSet2.getString(2);
	 				float allocationPercentage = resultSet2.getFloat(3);

	 				// Rounds to the nearest half case. For example, 100 cases at 12.3% gives 12.3,
	 				// doubled to 24.6, rounded to 25, halved to 12.5. A share that rounds to zero
	 				// gets no row.
	 				float numCasesAllocated = allocationNumCases * (allocationPercentage / 100);
	 				numCasesAllocated = numCasesAllocated * 2;
	 				numCasesAllocated = (float)Math.round(numCasesAllocated);
	 				numCasesAllocated = numCasesAllocated / 2;
	 				if (numCasesAllocated == 0) {
						continue;
					}

					String saveStatement = " insert into tblCustomerProductAllocation" +
													"   (CustomerID," +
													"    ProductAllocationID," +
													"    CasesAllocated," +
													"    CasesTaken)" +
									       " values (" + customerID + "," + productAllocationID + "," + numCasesAllocated + "," + 0 + ")";
					// Inserts go through db_statement while the share rows are still being read
					// from db_statement2.
					DatabaseManager.executeUpdate("db_statement",saveStatement);
 				}
				resultSet2.close();
		      // A single commit after the loop, so either every share row is saved or, through the
		      // rollbacks below, none are.
		      DatabaseManager.commit("db");
		   }
	      catch (SQLException ex) {
		    	try {
	               DatabaseManager.rollback("db");
				}
				catch (Exception e1) {}
	         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	      }
	      catch (Exception ex) {
 		    	try {
	               DatabaseManager.rollback("db");
				}
				catch (Exception e1) {}
	            throw ex;
			}
		 }

       /**
        * Refresh the customer product allocations for the specified product allocation
        *
	 	  * @param column The column to be updated.
	 	  */
        public void refreshAllocations(int column) throws Exception {
	 		// Reloads one column for every row from the database. A customer with no record is
	 		// reset to zero and empty notes, so a cell emptied elsewhere shows as empty again.
	 		for (int row = 0 ; row < rows.size() ; row++) {
		 		long customerID = ((Long)getKeyValueAt(row,0)).longValue();
		 		Allocation allocation = (Allocation)getKeyValueAt(row,column+1);
		 		long productAllocationID = supplierProducts.elementAt(column-1).getProductAllocation().getProductAllocationID();
		 		long productID = supplierProducts.elementAt(column-1).getProductID();
		 		String allocationDate = supplierProducts.elementAt(column-1).getProductAllocation().getAllocationDate();
		 		float allocationNumCases = supplierProducts.elementAt(column-1).getProductAllocation().getNumCases();

		  		float numCasesAllocated = 0f;
		  		float percentageCasesAllocated = 0f;
		  		float numCasesTaken = 0f;
		  		boolean email1Sent = false;
		  		boolean email2Sent = false;
		  		String notes = "";

		 		String query2 = " select CasesAllocated," +
		 		                "        CasesTaken," +
		 		                "        Email1Sent," +
		 		                "        Email2Sent," +
		 		                "        Notes" +
		 		                " from   tblCustomerProductAllocation" +
		 		                " where  CustomerID = " + customerID +
		 		                " and    ProductAllocationID = " + productAllocationID;
				try {
					ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
					if (resultSet2.next()) {
			  			numCasesAllocated = resultSet2.getFloat(1);
			  			numCasesTaken = resultSet2.getFloat(2);
			  			String email1SentStr = resultSet2.getString(3);
			  			String email2SentStr = resultSet2.getString(4);
			  			notes = resultSet2.getString(5);
	
						if (email1SentStr != null && email1SentStr.equals("T")) {
							email1Sent = true;
						}
						if (email2SentStr != null && email2SentStr.equals("T")) {
							email2Sent = true;
						}
						if (notes != null) {
							notes = notes.trim();
						}

						supplierProducts.elementAt(column-1).getProductAllocation().setNumCasesAllocated(supplierProducts.elementAt(column-1).getProductAllocation().getNumCasesAllocated() + numCasesAllocated);
						percentageCasesAllocated = (numCasesAllocated / allocationNumCases) * 100;
					}
					resultSet2.close();
				}
				catch (SQLException ex) {
			        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}

				// The key-side Allocation is updated in place, then its text is written to display
				// column column, which is key column column + 1.
				allocation.setNumCasesAllocated(numCasesAllocated);
				allocation.setPercentageCasesAllocated(percentageCasesAllocated);
				allocation.setNumCasesTaken(numCasesTaken);
				allocation.setEmail1Sent(email1Sent);
				allocation.setEmail2Sent(email2Sent);
				allocation.setNotes(notes);

				setValueAt(allocation.getDetails(), row, column);
			}
		   // The column total is rebuilt from the refreshed rows, and the heading is pushed to the
		   // header at the column's current view position.
		   refreshSupplierProductAllocation(column);
		   
			String heading = getColumnName(column);
			JTableHeader th = allocationsTable.getTableHeader();
			TableColumnModel tcm = th.getColumnModel();
			TableColumn tc = tcm.getColumn(allocationsTable.convertColumnIndexToView(column));
			
			tc.setHeaderValue(heading);
			th.repaint();
		}

       /**
        * Refresh the supplier product allocation for the specified allocation period.
        *
	 	  * @param column The allocation's column in the table.
	 	  */
        public void refreshSupplierProductAllocation(int column) throws Exception {
      	   	// Totals count only customers present in rows. Customers excluded by the sales rep
      	   	// restriction or hidden by the checkbox are not counted. allocationDetail reads its
      	   	// maximum from the database instead.
      	   	SupplierProductAllocation supplierProductAllocation = supplierProducts.elementAt(column-1).getProductAllocation();
		   	float totalCasesAllocated = 0;
		   	float totalCasesTaken = 0;

		 		for (int row = 0 ; row < rows.size() ; row++) {
			  		Allocation allocation = (Allocation)getKeyValueAt(row,column+1);
			  		totalCasesAllocated = totalCasesAllocated + allocation.getNumCasesAllocated();
			  		totalCasesTaken = totalCasesTaken + allocation.getNumCasesTaken();
				}

				// These overwrite the totals that executeQuery and refreshAllocations built up, so
				// the heading reflects only the rows loaded now.
				supplierProductAllocation.setNumCasesAllocated(totalCasesAllocated);
				supplierProductAllocation.setNumCasesTaken(totalCasesTaken);
		}

       /**
        * Clears the table data.
        */
        public void clear() {
           // Empties both lists together so that they stay the same length, then signals a full
           // structure change.
           rows = new Vector();
           keys = new Vector();
           try {
				fireTableChanged(null);
			}
			catch (Exception e) {}
        }

       /**
        * Adds a row.
        *
        * @param rowId The row number.
        * @param tableChanged True if table has changed.
        */
        public void addRow(int rowId, boolean tableChanged) {
           // The blank row has null display cells and empty Allocations, with a null customer key.
           // It is inserted at rowId in both lists, so the two stay aligned.
           Vector<Object> newRow = new Vector();
           newRow.addElement(null);
           for (int i = 0 ; i < supplierProducts.size() ; i++) {
             newRow.addElement(null);
           }
           rows.insertElementAt(newRow,rowId);

           Vector<Object> newKey = new Vector();
           newKey.addElement(null);
           for (int i = 0 ; i < supplierProducts.size() ; i++) {
           	newKey.addElement(new Allocation());
           }
           keys.insertElementAt(newKey,rowId);

           if (tableChanged) {
				try {
					fireTableChanged(null);
				}
				catch (Exception e) {}
			}
        }

       /**
        * Deletes a row.
        *
	 	  * @param row The row number.
	 	  */
        public void deleteRow(int row) throws Exception {}

       /**
        * Saves the table data.
        */
        public void save() throws Exception {}

        /**
        * Returns the number of columns.
        */
        public int getColumnCount() {
            // One customer column plus one column per loaded product.
            return supplierProducts.size()+1;
        }
        
        /**
        * Returns the number of rows.
        */
        public int getRowCount() {
            return rows.size();
        }

		   /**
		    * Returns the name of the column at row.
		    *
		    * @param column The selected column.
		    * @return The column name.
		    */
        public String getColumnName(int column) {
			// Product headings are HTML with the code, allocation date, cases, allocated total and
			// purchase-order cases, plus cases taken when that checkbox is ticked. The allocated
			// total turns red when it differs from the allocation's cases, and cases taken turns
			// red when it differs from allocated.
			DecimalFormat numberFmt= new DecimalFormat("###,##0.00");

				if (column == 0) {
					return "Customer";
				}
				SupplierProduct supplierProduct = supplierProducts.elementAt(column-1);
				SupplierProductAllocation supplierProductAllocation = supplierProduct.getProductAllocation();
				String productCode = supplierProduct.getProductCode();
				String allocationDate = supplierProductAllocation.getAllocationDate();
				float numCases = supplierProductAllocation.getNumCases();
				float numCasesAllocated = supplierProductAllocation.getNumCasesAllocated();
				float numCasesTaken = supplierProductAllocation.getNumCasesTaken();
				float numPOCases = supplierProductAllocation.getNumPOCases();

				String columnHeading = "";
				if (numCasesAllocated != numCases) {
					if (showCasesTaken.isSelected()) {
						if (numCasesTaken != numCasesAllocated) {
							columnHeading = "<html><div align=center><small><b>" + productCode + "</b><br>" + allocationDate + "<br>Cases: " + numCases + " / Allocated: <font color=\"red\">" + numberFmt.format(numCasesAllocated) + "</font><br><font color=\"black\">Taken: </font><font color=\"red\">" + numberFmt.format(numCasesTaken) + "</font><br>PO: " + numberFmt.format(numPOCases) + "</small></div></html>";
						}
						else {
							columnHeading = "<html><div align=center><small><b>" + productCode + "</b><br>" + allocationDate + "<br>Cases: " + numCases + " / Allocated: <font color=\"red\">" + numberFmt.format(numCasesAllocated) + "</font><br><font color=\"black\">Taken: " + numberFmt.format(numCasesTaken) + "</font><br>PO: " + numberFmt.format(numPOCases) + "</small></div></html>";
						}
					}
					else {
						columnHeading = "<html><div align=center><small><b>" + productCode + "</b><br>" + allocationDate + "<br>Cases: " + numCases + " / Allocated: <font color=\"red\">" + numberFmt.format(numCasesAllocated) + "</font><br>PO: " + numberFmt.format(numPOCases) + "</small></div></html>";
					}
				}
				else {
					if (showCasesTaken.isSelected()) {
						if (numCasesTaken != numCasesAllocated) {
							columnHeading = "<html><div align=center><small><b>" + productCode + "</b><br>" + allocationDate + "<br>Cases: " + numCases + " / Allocated: " + numberFmt.format(numCasesAllocated) + "<br>Taken: <font color=\"red\">" + numberFmt.format(numCasesTaken) + "</font><br>PO: " + numberFmt.format(numPOCases) + "</small></div></html>";
						}
						else {
							columnHeading = "<html><div align=center><small><b>" + productCode + "</b><br>" + allocationDate + "<br>Cases: " + numCases + " / Allocated: " + numberFmt.format(numCasesAllocated) + "<br>Taken: " + numberFmt.format(numCasesTaken) + "<br>PO: " + numberFmt.format(numPOCases) + "</small></div></html>";
						}
					}
					else {
						columnHeading = "<html><div align=center><small><b>" + productCode + "</b><br>" + allocationDate + "<br>Cases: " + numCases + " / Allocated: " + numberFmt.format(numCasesAllocated) + "<br>PO: " + numberFmt.format(numPOCases) + "</small></div></html>";
					}
				}
				
            return columnHeading;
        }

        /**
        * Returns the cell class.
        * @param column The selected column.
        * @return The cell class.
        */
        public Class getColumnClass(int column) {
            return String.class;
        }

      /**
       * Determine when a table cell is editable.
       */
       public boolean isCellEditable(int row, int column) {
         	return false;
       }

      /**
       * Gets the key value at the specified position
       *
       * @param aRow The row number.
       * @param aColumn The selected column.
       * @return The object at the specified position.
       */
        public Object getKeyValueAt(int aRow, int aColumn) {
			// Reads the parallel key list, whose column numbers sit one higher than display
			// columns for product cells.
			Vector<Object> key = keys.elementAt(aRow);
			return key.elementAt(aColumn);
        }

      /**
       * Gets the value at the specified position
       *
       * @param aRow The row number.
       * @param aColumn The selected column.
       * @return The object at the specified position.
       */
        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
						return row.elementAt(aColumn);
        }

      /**
       * Sets the key value at the specified position
       *
       * @param value The object to be set.
       * @param row The row number.
       * @param column The selected column.
       */
        public void setKeyValueAt(Object value, int row, int column) {
			Vector<Object> keyRow = keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}
   
      /**
       * Sets the value at the specified position
       *
       * @param value The object to be set.
       * @param row The row number.
       * @param column The selected column.
       */
        public void setValueAt(Object value, int row, int column) {
      		// Fires only a cell update, so headings that depend on totals must be refreshed
      		// separately by the caller.
      		Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
         fireTableCellUpdated(row, column);
		}
    }

  /**
   * Every header cell is a centred label 70 pixels high, so the multi-line HTML headings fit. The
   * text is the header value pushed into each TableColumn.
   */
  class TableHeaderRenderer extends JLabel implements TableCellRenderer {
    public TableHeaderRenderer() {
      setBorder(BorderFactory.createEtchedBorder());
      setPreferredSize(new Dimension((int)getPreferredSize().getWidth(), 70));
		setHorizontalAlignment(JLabel.CENTER);
    }
   public Component getTableCellRendererComponent(JTable table, Object value,
                                                  boolean isSelected, boolean hasFocus, int row, int column) {
      setText(value.toString());
      return this;
    }
  }

  /**
   * Renders each product cell as HTML in an editor pane wrapped in a scroll pane. A null value,
   * meaning no cases and no notes, is drawn in the header's background colour with no border.
   */
  class AllocationCellRenderer implements TableCellRenderer {

  private JEditorPane ta = new JEditorPane();
  private JScrollPane scrollPane;

    public AllocationCellRenderer() {
      ta.setContentType("text/html");
		ta.setOpaque(true);
		scrollPane = new JScrollPane(ta);
    }

   public Component getTableCellRendererComponent(JTable table, Object value,
                                                  boolean isSelected, boolean hasFocus, int row, int column) {
      ta.setFont(table.getFont());
			if (value == null) {
	      	ta.setBackground(allocationsTable.getTableHeader().getBackground());
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
			}
			else {
	      	ta.setBackground(table.getBackground());
				scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),BorderFactory.createRaisedBevelBorder()));
			}

		// Rendering the focused, selected cell also enables the navigation delete action, and only
		// when that cell has content.
		if (hasFocus) {
			if (isSelected) {
				ta.setBorder( BorderFactory.createLineBorder(Color.blue) );
				if (value == null) {
					Params.navigation.deleteAction.setEnabled(false);
				}
				else {
					Params.navigation.deleteAction.setEnabled(true);
				}
		  }
		}
		else {
			ta.setBorder(new EmptyBorder(1,2,1,2));
		}

		ta.setText((value == null) ? "" : value.toString());
		// Moves the caret back to the start so that the top of the text is shown.
		ta.setCaretPosition(0);
		return scrollPane;
    }

    /**
     * Tooltip and font calls reach the editor pane and its scroll pane, the components actually
     * drawn.
     */
    public void setToolTipText(String text) {
    	ta.setToolTipText(text);
    	scrollPane.setToolTipText(text);
    }
    public void setFont(Font f) {
    	ta.setFont(f);
    	scrollPane.setFont(f);
    }
    public Font getFont() {
    	return ta.getFont();
    }
  }

  /**
   * One product's current allocation: its ID, display date and case count. It also holds the
   * allocated and taken totals recomputed from the loaded rows, and the purchase-order cases used
   * in the heading.
   */
  class SupplierProductAllocation {
		private long productAllocationID;
		private String allocationDate;
		private float numCases,numCasesAllocated,numCasesTaken,numPOCases;

		SupplierProductAllocation() {}
		SupplierProductAllocation(long productAllocationID, String allocationDate, float numCases, float numCasesAllocated, float numCasesTaken, float numPOCases) {
		this.productAllocationID = productAllocationID;
		this.allocationDate = allocationDate;
		this.numCases = numCases;
		this.numCasesAllocated = numCasesAllocated;
		this.numCasesTaken = numCasesTaken;
		this.numPOCases = numPOCases;
		}

		public long getProductAllocationID() {
         return this.productAllocationID;
		}
		public String getAllocationDate() {
         return this.allocationDate;
		}
		public float getNumCases() {
         return this.numCases;
		}
		public float getNumCasesAllocated() {
         return this.numCasesAllocated;
		}
		public float getNumCasesTaken() {
         return this.numCasesTaken;
		}
		public float getNumPOCases() {
         return this.numPOCases;
		}
		public void setNumCasesAllocated(float numCasesAllocated) {
			this.numCasesAllocated = numCasesAllocated;
		}
		public void setNumCasesTaken(float numCasesTaken) {
			this.numCasesTaken = numCasesTaken;
		}
   }

  /**
   * One table column: the product's ID, code and name, and the allocation the column currently
   * shows, which chooseProductAllocation can replace.
   */
  class SupplierProduct {
		private long productID;
		private String productCode,productName;
		private SupplierProductAllocation productAllocation;

		SupplierProduct() {}
		SupplierProduct(long productID, String productCode, String productName, SupplierProductAllocation productAllocation) {
		this.productID = productID;
		this.productCode = productCode;
		this.productName = productName;
		this.productAllocation = productAllocation;
		}

		public long getProductID() {
         return this.productID;
		}
		public String getProductCode() {
         return this.productCode;
		}
		public String getProductName() {
         return this.productName;
		}
		public SupplierProductAllocation getProductAllocation() {
         return this.productAllocation;
		}
		public void setProductAllocation(SupplierProductAllocation productAllocation) {
         this.productAllocation = productAllocation;
		}
   }

  /**
   * One row of tblCustomerProductAllocation as loaded by executeQuery, matched to cells by
   * customer ID and allocation ID.
   */
  class CustomerProductAllocation {
		private long customerID,productAllocationID;
		private float numCasesAllocated,numCasesTaken;
		private boolean email1Sent,email2Sent;
		private String notes;
	
		CustomerProductAllocation() {}
		CustomerProductAllocation(long customerID, long productAllocationID, float numCasesAllocated, float numCasesTaken, boolean email1Sent, boolean email2Sent, String notes) {
			this.customerID = customerID;
			this.productAllocationID = productAllocationID;
			this.numCasesAllocated = numCasesAllocated;
			this.numCasesTaken = numCasesTaken;
			this.email1Sent = email1Sent;
			this.email2Sent = email2Sent;
			this.notes = notes;
		}

		public long getCustomerID() {
         return this.customerID;
		}
		public long getProductAllocationID() {
         return this.productAllocationID;
		}
		public float getNumCasesAllocated() {
         return this.numCasesAllocated;
		}
		public float getNumCasesTaken() {
         return this.numCasesTaken;
		}
		public boolean getEmail1Sent() {
         return this.email1Sent;
		}
		public boolean getEmail2Sent() {
         return this.email2Sent;
		}
		public String getNotes() {
         return this.notes;
		}
   }

   /**
    * The editable state behind one cell, kept in the key list. Its getDetails text is what the
    * display list holds for that cell.
    */
   class Allocation {
		private float numCasesAllocated,percentageCasesAllocated,numCasesTaken;
		private boolean email1Sent,email2Sent;
		private String notes;

		Allocation() {}
		Allocation(float numCasesAllocated, float percentageCasesAllocated, float numCasesTaken, boolean email1Sent, boolean email2Sent, String notes) {
			this.numCasesAllocated = numCasesAllocated;
			this.percentageCasesAllocated = percentageCasesAllocated;
			this.numCasesTaken = numCasesTaken;
			this.email1Sent = email1Sent;
			this.email2Sent = email2Sent;
			this.notes = notes;
		}

		public float getNumCasesAllocated() {
         return this.numCasesAllocated;
		}
		public float getPercentageCasesAllocated() {
         return this.percentageCasesAllocated;
		}
		public float getNumCasesTaken() {
         return this.numCasesTaken;
		}
		public boolean getEmail1Sent() {
         return this.email1Sent;
		}
		public boolean getEmail2Sent() {
         return this.email2Sent;
		}
		public String getNotes() {
         return this.notes;
		}
		public void setNumCasesAllocated(float numCasesAllocated) {
         this.numCasesAllocated = numCasesAllocated;
		}
		public void setPercentageCasesAllocated(float percentageCasesAllocated) {
         this.percentageCasesAllocated = percentageCasesAllocated;
		}
		public void setNumCasesTaken(float numCasesTaken) {
         this.numCasesTaken = numCasesTaken;
		}
		public void setEmail1Sent(boolean email1Sent) {
         this.email1Sent = email1Sent;
		}
		public void setEmail2Sent(boolean email2Sent) {
         this.email2Sent = email2Sent;
		}
		public void setNotes(String notes) {
         this.notes = notes;
		}

		/**
		 * Gives the cell's HTML. A nonzero allocation shows cases, percentage, optional cases
		 * taken and both email marks. Zero cases with notes shows the notes with line breaks
		 * turned into br tags. Otherwise it returns null, which the renderer draws as an empty
		 * cell.
		 */
		public String getDetails() {
			String details = null;
			if (getNumCasesAllocated() != 0) {
				DecimalFormat numberFmt= new DecimalFormat("###,##0.00");
	         DecimalFormat percentageFmt= new DecimalFormat("###,##0.00");
				details = "<html><font face=\"Arial\" size=\"2\">";
				details = details + "Cases allocated: " + numberFmt.format(getNumCasesAllocated()) + "  ( " + percentageFmt.format(getPercentageCasesAllocated()) + "% )";

				// Cases taken appears only when the checkbox is ticked, and is shown in red when
				// it differs from the cases allocated.
				if (showCasesTaken.isSelected()) {
					if (getNumCasesTaken() != getNumCasesAllocated()) {
						details = details + "<br>Cases taken: <font face=\"Arial\" size=\"2\" color=\"red\">" + numberFmt.format(getNumCasesTaken()) + "</font>";
					}
					else {
						details = details + "<br>Cases taken: " + numberFmt.format(getNumCasesTaken());
					}
				}
	
				// Each email flag selects one of two character references, giving a different mark
				// for sent and not sent.
				String email1SentImage = "&#x2716;";
				if (email1Sent) {
					email1SentImage = "&#x2714;";
				}
				String email2SentImage = "&#x2716;";
				if (email2Sent) {
					email2SentImage = "&#x2714;";
				}
				details = details + "<br><table><tr><td><font face=\"Arial\" size=\"2\">Email 1: " + email1SentImage + "</font></td><td><font face=\"Arial\" size=\"2\">Email 2: " + email2SentImage + "</font></td></tr></table>";
			
				details = details + "</font></html>";
			}
			else if (notes != null && !notes.equals("")) {
				details = "<html><font face=\"Arial\" size=\"2\">";
				details = details + StringManager.replaceString(notes,"\n","<br>");
				details = details + "</font></html>";
			}
			return details;
		}
	}
}
