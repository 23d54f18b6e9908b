/*
 * Shows a non-modal customer picker dialog whose filter combos, column-header sort clicks and
 * toolbar buttons all feed find(), which asks the inner table model to rebuild its SQL and load
 * results into the table. The model builds a select and a matching count query from the current
 * filter and sort fields of the outer class, then pages through the result set in fixed-size
 * blocks, keeping a parallel vector of customer IDs beside the display rows. The dialog closes
 * when the user confirms a selection with Ok, Enter or a double click. showCustomer() then gathers
 * the IDs of the selected rows and passes them by reflection to a public showCustomer(Vector)
 * method on the parent object. Lookup vectors for tiers and users are filled from the database in
 * init() before the dialog becomes visible, and setting the archived combo there fires the first
 * search.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Serves as the KeyListener for the toolbar buttons, the Ok button and the table, so the same
 * shortcuts and Enter/Escape handling work wherever focus is.
 */
class ChooseCustomer implements KeyListener
{
	/**
	 * Compared against mode in executeQuery; any other mode value adds no type exclusion.
	 */
	public static final int mode_ALLOCATIONS = 1;
	
	/**
	 * Index positions match the two constants below, and index 0 (the blank entry) means no
	 * archived filter is applied.
	 */
	public static final String[] booleanValues = {  "", "Yes", "No" };
	public static final int booleanValue_YES = 1;
	public static final int booleanValue_NO = 2;
	public static final String booleanValue_YES_VAL = "Yes";
	public static final String booleanValue_NO_VAL = "No";

	/**
	 * Target of the reflective showCustomer(Vector) call; its runtime class must declare that
	 * method as public or the selection is silently dropped after a printed stack trace.
	 */
	private Object parent;
	private Window parentFrame;
	/**
	 * Read by executeQuery on every search, not only at construction.
	 */
	private int mode;
	
	private EscapeDialog dialog;
	
	private ChooseCustomerModel chooseCustomerModel = new ChooseCustomerModel();
	private JTable chooseCustomerTable = new JTable(chooseCustomerModel);
	private JButton navigateBack;
	private JButton navigateForward;
	private JLabel navigateLabel = new JLabel();
	/**
	 * Model column index used to pick the ORDER BY column; a second click on the same header flips
	 * sortDirection between "asc" and "desc".
	 */
	private int sortColumn = 0;
	private String sortDirection = "asc";
	private JButton okay;
	/**
	 * Both rows are updated by the selection listener so keyTyped can recover the row that was
	 * selected before JTable's own Enter handling moved it.
	 */
	private int selectedRow = 0;
	private int previousSelectedRow = 0;
	private AutoCompleteComboBox customerType = new AutoCompleteComboBox(Arrays.asList(Params.customerTypes));
	private AutoCompleteComboBox customerTier = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox customerStatus = new AutoCompleteComboBox(Arrays.asList(Params.customerStatus));
	private AutoCompleteComboBox salesRep = new AutoCompleteComboBox(new Vector<String>());
	private JComboBox archived = new JComboBox(booleanValues);
	/**
	 * Parallel to customerTierNames: the same index gives a tier's ID and its trimmed name, and
	 * index 0 holds the blank entry with ID 0.
	 */
	private java.util.Vector<Integer> customerTierIDs = new java.util.Vector<Integer>();
	private java.util.Vector<String> customerTierNames = new java.util.Vector<String>();
	/**
	 * Parallel to userNames, with a blank entry at index 0 that lines up with the empty first item
	 * in the sales rep combo.
	 */
	private java.util.Vector<String> userIDs = new java.util.Vector<String>();
	private java.util.Vector<String> userNames = new java.util.Vector<String>();
	
	/**
	 * Last selected index seen by each filter combo's action listener; a combo reruns find() only
	 * when its index differs from this value.
	 */
	int currentCustomerTypeIndex = 0;
	int currentCustomerTierIndex = 0;
	int currentCustomerStatusIndex = 0;
	int currentSalesRepIndex = 0;
	int currentArchivedIndex = 0;
	
	// Constructor.
	ChooseCustomer(Object parent, Window parentFrame, int mode)
	{
		// All three fields must be set before createDialog runs, because building the dialog calls
		// init() and can trigger find(), which reads mode and parentFrame.
		this.parent = parent;
		this.parentFrame = parentFrame;
		this.mode = mode;
		
		// Create the dialog.
		createDialog();
	}
	
	/**
	 * Builds every panel, then packs, centres, presets the combos and shows the dialog; the order
	 * matters because the dialog has to be packed to give a real size for centring.
	 */
	private void createDialog()
	{
		// Create the main window.
		if (parentFrame instanceof JFrame) dialog = new EscapeDialog((JFrame)parentFrame, "Customers", false);
		else if (parentFrame instanceof EscapeDialog) dialog = new EscapeDialog((EscapeDialog)parentFrame, "Customers", false);
		// Puts initial focus on the first filter field once the window actually opens, since a
		// focus request made before that would not take effect.
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				customerType.requestFocus();
			}
		});
		
		// Set up the toolbar.
		javax.swing.JToolBar toolBar = createToolBar();
		
		// Set up the filter form panel.
		javax.swing.JPanel filterPanel = setupFilterPanel();
		
		// Setup the results table.
		javax.swing.JScrollPane resultsPane = resultsTable();
				
		// Set up the navigation panel.
		javax.swing.JPanel navigationPanel = setupNavigationPanel();

		// Set up the main box.
		javax.swing.Box workBox = javax.swing.Box.createVerticalBox();
        javax.swing.Box filterBox = javax.swing.Box.createHorizontalBox();
        javax.swing.Box resultsBox = javax.swing.Box.createHorizontalBox();
        javax.swing.Box navigationBox = javax.swing.Box.createHorizontalBox();
		
		filterBox.add(filterPanel);
		resultsBox.add(resultsPane);
		navigationBox.add(navigationPanel);
		
		workBox.add(filterBox);
		workBox.add(Box.createVerticalStrut(10));
		workBox.add(resultsBox);
		workBox.add(Box.createVerticalStrut(5));
		workBox.add(navigationBox);
		
		javax.swing.JPanel workPanel = new JPanel();
		workPanel.add(workBox);
		workPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		
		// Setup the Okay button.
		okay = new JButton("Ok");
		okay.setMnemonic('O');
		okay.setEnabled(false);
		okay.setToolTipText("Accept the currently selected customer(s)");
		okay.setPreferredSize(new Dimension(80, 25));
		okay.addKeyListener(this);
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// With an empty result table there are no IDs to pass on, so the parent is not
				// called, but the dialog still closes.
				if (chooseCustomerModel.getRowCount() > 0) showCustomer();
                dialog.dispose();
			}
		});	
		
		// Set up the button panel.
		javax.swing.JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(okay, BorderLayout.NORTH);
		buttonPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
		
		// Add the frame elements to the dialog.
		dialog.getContentPane().add(toolBar, BorderLayout.NORTH);
		dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.EAST);
		
		// Size the components.
		dialog.pack();
		
		// Position the dialog box.
		Point point = parentFrame.getLocation();
        int frameHeight = parentFrame.getHeight();
        int frameWidth = parentFrame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        // Centres the dialog over the parent: a 900 px wide frame and a 500 px wide dialog give
        // translateX = 450 - 250 = 200, offset from the frame's top-left corner.
        int translateX = (frameWidth / 2) - (dialogWidth / 2);
        int translateY = (frameHeight / 2) - (dialogHeight / 2);
        point.translate(translateX, translateY);
        dialog.setLocation(point);
		
		// Preset components.
		init();
		
		// Finally, make the form visible.
		dialog.setVisible(true);	
	}
	
	private JToolBar createToolBar()
	{
		// The clear button.
		JButton clearButton = new JButton(Images.clearIcon);
        clearButton.setPreferredSize(new Dimension(22, 22));
        clearButton.setToolTipText("Clear");
        clearButton.addKeyListener(this);
        clearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) { clear(); }
        });
		
		// The clear filter button.
		JButton clearFilterButton = new JButton(Images.clearFilterIcon);
		clearFilterButton.setPreferredSize(new Dimension(22, 22));
		clearFilterButton.setToolTipText("Clear filter");
		clearFilterButton.addKeyListener(this);
		clearFilterButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { clearFilter(); }
		});
		
		// The find button.
		JButton findButton = new JButton(Images.findIcon);
        findButton.setPreferredSize(new Dimension(22, 22));
        findButton.setToolTipText("Find");
        findButton.addKeyListener(this);
        findButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) { find(); }
        });
		
		// Set up the main toolbar.
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		toolBar.add(clearButton);
		toolBar.add(findButton);
		toolBar.addSeparator(new Dimension(10, 0));
		toolBar.add(clearFilterButton);
		toolBar.setFloatable(false);
		toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		return toolBar;
	}
	
	/**
	 * Each of the five filter combos reruns find() when its selection changes, so filtering takes
	 * effect at once with no separate apply step.
	 */
	private JPanel setupFilterPanel()
	{
		// Set up the customer type combo box.
		customerType.setEditable(true);
		customerType.setBackground(Color.white);
		customerType.setStrict(true);
		customerType.setPreferredSize(new Dimension(100, 20));
		customerType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// JComboBox fires action events even when the same item is chosen again, so the
				// stored index keeps the query from rerunning without a real change.
				if (customerType.getSelectedIndex() != currentCustomerTypeIndex)
				{
					currentCustomerTypeIndex = customerType.getSelectedIndex();
					find();
				}
			}
		});
		
		// Set up the customer tier combo box.
		customerTier.setEditable(true);
		customerTier.setBackground(Color.white);
		customerTier.setStrict(true);
		customerTier.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (customerTier.getSelectedIndex() != currentCustomerTierIndex)
				{
					currentCustomerTierIndex = customerTier.getSelectedIndex();
					find();					
				}
			}
		});

		// Set up the customer status combo box.
		customerStatus.setEditable(true);
		customerStatus.setBackground(Color.white);
		customerStatus.setStrict(true);
		customerStatus.setPreferredSize(new Dimension(150, 20));
		customerStatus.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (customerStatus.getSelectedIndex() != currentCustomerStatusIndex)
				{
					currentCustomerStatusIndex = customerStatus.getSelectedIndex();
					find();					
				}
			}
		});
		
		// Set up the sales rep combo box.
		salesRep.setEditable(true);
		salesRep.setBackground(Color.white);
		salesRep.setFont(salesRep.getFont().deriveFont(Font.PLAIN));
		salesRep.setStrict(true);
		salesRep.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (salesRep.getSelectedIndex() != currentSalesRepIndex)
				{
					currentSalesRepIndex = salesRep.getSelectedIndex();
					find();
				}
			}
		});
		
		// Set up the archived combo box.
		archived.setEditable(true);
		archived.setBackground(Color.white);
		archived.setFont(archived.getFont().deriveFont(Font.PLAIN));
		archived.setPreferredSize(new Dimension(60, 20));
		archived.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (archived.getSelectedIndex() != currentArchivedIndex)
				{
					currentArchivedIndex = archived.getSelectedIndex();
					find();					
				}
			}
		});		
		
		// The customer type panel.
		JPanel customerTypePanel = new JPanel();
		customerTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerTypePanel.add(customerType);
		
		// The customer tier panel.
		JPanel customerTierPanel = new JPanel();
		customerTierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerTierPanel.add(customerTier);
		
		// The customer status panel.
		JPanel customerStatusPanel = new JPanel();
		customerStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerStatusPanel.add(customerStatus);
		
		// The sales rep panel.
		JPanel salesRepPanel = new JPanel();
		salesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		salesRepPanel.add(salesRep);
		
		// The archived panel.
		JPanel archivedPanel = new JPanel();
		archivedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		archivedPanel.add(archived);		

		// The filter panel labels.
		JPanel labelsPanel = new JPanel();
		// Five rows with a 7 px vertical gap, against 3 px in the fields grid, so each label lines
		// up with its taller combo panel.
		labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		labelsPanel.add(new JLabel("Type: "));
		labelsPanel.add(new JLabel("Tier: "));
		labelsPanel.add(new JLabel("Status: "));
		labelsPanel.add(new JLabel("Sales rep: "));
		labelsPanel.add(new JLabel("Archived: "));
		
		// The filter panel fields.
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		fieldsPanel.add(customerTypePanel);
		fieldsPanel.add(customerTierPanel);
		fieldsPanel.add(customerStatusPanel);
		fieldsPanel.add(salesRepPanel);
		fieldsPanel.add(archivedPanel);
		
		// The filter panel.
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterPanel.add(labelsPanel);
		filterPanel.add(fieldsPanel);
		
		return filterPanel;
	}
	
	private JScrollPane resultsTable()
	{
		// The scroll pane to contain the table.
		JScrollPane scrollpane = new JScrollPane(chooseCustomerTable);
		chooseCustomerTable.setPreferredScrollableViewportSize(new Dimension(500, 350));
		setColumnSizes();
		
		setColumnCells();
		
		// Remove the horizontal lines from the table and enlarge the rows.
		chooseCustomerTable.setShowHorizontalLines(false);
		// Triple height leaves room for the multi-line name and address text drawn by
		// MultiLineCellRenderer.
		chooseCustomerTable.setRowHeight(chooseCustomerTable.getRowHeight() * 3);
		
		// Handle column sorts.
		javax.swing.table.JTableHeader th = chooseCustomerTable.getTableHeader();
		th.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				javax.swing.table.TableColumnModel columnModel = chooseCustomerTable.getColumnModel();
				// Converting the view index to a model index keeps sorting correct after the user
				// drags columns into a new order; -1 means the click landed outside any column.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = chooseCustomerTable.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1)
				{
					// For example, clicking Name twice in a row sorts desc; clicking Address after
					// that resets the direction to asc on column 1.
					if (column == sortColumn)
					{
						if (sortDirection.equals("asc")) sortDirection = "desc";
						else sortDirection = "asc";
					}
					else sortDirection = "asc";
					sortColumn = column;
					find();
				}
			}
		});
		
		// Catch row selects.
		chooseCustomerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Saves the old row before taking the new one, so previousSelectedRow always
				// trails selectedRow by one change; an empty selection (-1) leaves selectedRow
				// unchanged.
				if (selectedRow < 0) previousSelectedRow = 0;
				else previousSelectedRow = selectedRow;
				int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
				if (row >= 0) selectedRow = row;
			}
		});
		
		// Catch double clicks;
		chooseCustomerTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Double click picks whatever rows are selected at that moment, which the first
				// click of the pair has already set.
				if (e.getClickCount() == 2)
				{
					showCustomer();
					dialog.dispose();
				}
			}
		});
		
		// Catch enter.
		chooseCustomerTable.addKeyListener(this);
		
		return scrollpane;
	}
	
	/**
	 * Both buttons start disabled and only find() or a page move enables them, based on the
	 * model's first-row and end-of-records state.
	 */
	private JPanel setupNavigationPanel()
	{
		// Navigation panel buttons.
		navigateBack = new JButton(Images.backIcon);
		navigateForward = new JButton(Images.forwardIcon);
		navigateBack.setToolTipText("Previous group of records");
		navigateForward.setToolTipText("Next group of records");
		navigateBack.setPreferredSize(new Dimension(22, 22));
		navigateForward.setPreferredSize(new Dimension(22, 22));
		navigateBack.setEnabled(false);
		navigateForward.setEnabled(false);
		navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
		navigateLabel.setForeground(Color.black);
		
		// Back navigation button.
		navigateBack.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					// The cursor is reset both after the call and in the catch block, so a failed
					// page load does not leave the wait cursor showing.
					navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					chooseCustomerModel.previousRecordSet();
					navigateBack.setCursor(Cursor.getDefaultCursor());
					// Loading a page fires a table-changed event with null, and JTable handles
					// that by rebuilding its columns and clearing the selection, so widths,
					// renderers and editors must be applied again and row 0 reselected.
					setColumnSizes();
					setColumnCells();
					chooseCustomerTable.addRowSelectionInterval(0, 0);
					chooseCustomerTable.requestFocus();
					// Back is available only when the page does not begin at record 1.
					if (chooseCustomerModel.getFirstRecordSetRow() == 1) navigateBack.setEnabled(false);
					else navigateBack.setEnabled(true);
					if (chooseCustomerModel.getEndOfRecords()) navigateForward.setEnabled(false);
					else navigateForward.setEnabled(true);
				}
				catch(Exception e) 
				{ 
					navigateBack.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); 
				}
			}
		});
		
		// Forward navigation button.
		navigateForward.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					chooseCustomerModel.nextRecordSet();
					navigateForward.setCursor(Cursor.getDefaultCursor());
					setColumnSizes();
					setColumnCells();
					chooseCustomerTable.addRowSelectionInterval(0, 0);
					chooseCustomerTable.requestFocus();
					if (chooseCustomerModel.getFirstRecordSetRow() == 1) navigateBack.setEnabled(false);
					else navigateBack.setEnabled(true);
					if (chooseCustomerModel.getEndOfRecords()) navigateForward.setEnabled(false);
					else navigateForward.setEnabled(true);
				}
				catch(Exception e) 
				{ 
					navigateForward.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); 
				}
			}
		});
		
		// Navigation label panel.
		JPanel navLabelPanel = new JPanel();
		navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		navLabelPanel.add(navigateLabel);
		
		// Navigation button panel.
		JPanel navButtonPanel = new JPanel();
		navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		navButtonPanel.add(navigateBack);
		navButtonPanel.add(navigateForward);
		
		// Format the panels into the overall navigation panel.
		JPanel navPanel = new JPanel();
		navPanel.setLayout(new GridLayout(0, 2, 0, 0));
		navPanel.add(navLabelPanel);
		navPanel.add(navButtonPanel);

		return navPanel;
	}
	
	/**
	 * Assumes the column model holds exactly the model's three columns; a call with fewer columns
	 * would throw.
	 */
	private void setColumnSizes()
	{
		// Set up the column sizes.
		javax.swing.table.TableColumn column = null;
		column = chooseCustomerTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(200);
		column = chooseCustomerTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(200);
		column = chooseCustomerTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(100);
	}
	
	/**
	 * Installs a fresh renderer and editor on each column every time, because the columns they
	 * were attached to are discarded whenever the model fires a full table change.
	 */
	private void setColumnCells()
	{
		// Set up the customer table headers.
		javax.swing.table.TableCellRenderer headerRenderer = chooseCustomerTable.getTableHeader().getDefaultRenderer();
		// Only the standard header renderer can be tuned; a custom look and feel renderer of
		// another type is left unchanged.
		if (headerRenderer instanceof javax.swing.table.DefaultTableCellRenderer)
		{
			((javax.swing.table.DefaultTableCellRenderer)headerRenderer).setToolTipText("Customers");
			((javax.swing.table.DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}
			
		// Setup the customer name cell renderer.
		MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false, false);
		multiLineRenderer.setToolTipText("Customer name");
		chooseCustomerTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);
		// Cells are editable so this editor receives clicks and keys; a double click or Enter
		// while it is active picks the customer the same way as in the table.
		MultiLineCellEditor editor = new MultiLineCellEditor(Params.frame, "Customer Name", false, false);
		editor.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					try
					{
						showCustomer();
						dialog.dispose();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				}
			}
		});
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent ke)
			{
				if (ke.getKeyChar() == '\n')
				{
					try
					{
						showCustomer();
						dialog.dispose();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				}
			}
		});
		chooseCustomerTable.getColumnModel().getColumn(0).setCellEditor(editor);
		
		// Setup the address cell renderer.
		multiLineRenderer = new MultiLineCellRenderer(false, false);
		multiLineRenderer.setToolTipText("Address");
		chooseCustomerTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame, "Address", false, false);
		editor.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					try
					{
						showCustomer();
						dialog.dispose();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				}
			}
		});
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent ke)
			{
				if (ke.getKeyChar() == '\n')
				{
					try
					{
						showCustomer();
						dialog.dispose();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				}
			}
		});
		chooseCustomerTable.getColumnModel().getColumn(1).setCellEditor(editor);		
		
		// Setup the customer type cell renderer.
		multiLineRenderer = new MultiLineCellRenderer(false, false);
		multiLineRenderer.setToolTipText("Customer type");
		chooseCustomerTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);
		editor = new MultiLineCellEditor(Params.frame, "Customer Type", false, false);
		editor.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					try
					{
						showCustomer();
						dialog.dispose();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				}
			}
		});
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent ke)
			{
				if (ke.getKeyChar() == '\n')
				{
					try
					{
						showCustomer();
						dialog.dispose();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				}
			}
		});
		chooseCustomerTable.getColumnModel().getColumn(2).setCellEditor(editor);			
	}
	
	/**
	 * Builds the ID list from every selected row, in ascending row order, then hands it to the
	 * parent; the dialog itself is closed by each caller, not here.
	 */
	private void showCustomer()
	{
		java.util.Vector<Long> customerIDs = new java.util.Vector<Long>();
		
		// Cycle through any multiple selections and create a vector of all customer IDs.
		for (int i = 0; i < chooseCustomerTable.getSelectedRowCount(); i++)
		{
			// Maps a view row to the model row by index directly, which holds because the table
			// has no row sorter; sorting is done in SQL instead.
			int rowId = chooseCustomerTable.getSelectedRows()[i];
			long customerID = chooseCustomerModel.getKeyValueAt(rowId);
			customerIDs.addElement(new Long(customerID));
		}		
		
		// Now call the parent to show the details.
		try
		{
			// Class.getMethod needs an exact parameter type match, so the parent's method must
			// take java.util.Vector itself, not List or Collection.
			Class[] parameterTypes = { customerIDs.getClass() };
			Object[] arguments = { customerIDs };
			// Reflection failures are printed and then ignored, so the caller still disposes the
			// dialog with nothing shown.
			java.lang.reflect.Method showCustomerMethod = parent.getClass().getMethod("showCustomer", parameterTypes);
			showCustomerMethod.invoke(parent, arguments);
		}
		catch(NoSuchMethodException e) { e.printStackTrace(); }
		catch(IllegalAccessException e) { e.printStackTrace(); }
		catch(InvocationTargetException e) { e.printStackTrace(); }
	}
	
	/**
	 * Returns null for an ID that was not loaded.
	 */
	private String getCustomerTierName(int customerTierID)
	{
		String customerTierName = null;
		int i = customerTierIDs.indexOf(new Integer(customerTierID));
		if (i >= 0) customerTierName = customerTierNames.elementAt(i);
		return customerTierName;
	}
	
	/**
	 * Returns 0, the ID of the blank placeholder, for any name not in the list; when two tiers
	 * share a name, the first one in name order is used.
	 */
	private int getCustomerTierID(String customerTierName)
	{
		Integer customerTierID = new Integer(0);
		int i = customerTierNames.indexOf(customerTierName);
		if (i >= 0) customerTierID = customerTierIDs.elementAt(i);
		return customerTierID;
	}
	
	/**
	 * Refills the tier lookups and the tier combo from tblCustomerTier in name order, throwing a
	 * plain Exception carrying the SQL state and vendor code if the query fails.
	 */
	private void getCustomerTiers()
		throws Exception
	{	
		// Clear the two vectors.
		customerTierIDs.removeAllElements();
		customerTierNames.removeAllElements();
		
		// Add a null value.
		customerTierIDs.addElement(new Integer(0));
		customerTierNames.addElement("");
		
		// Setup the query.
		String query =
			" select ID," +
			"\t Name " +
			"from" +
			"\t tblCustomerTier " +
			"order by " +
			"Name"
			;
		
		// Run the query.
		try
		{
			// Query failures surface as SQLException and are rethrown below with the SQL state and
			// error code in the message.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) 
			{
				int customerTierID = resultSet.getInt(1);
				String customerTierName = resultSet.getString(2);
				// A null name is kept as null in the list; only non-null names are trimmed.
				if (customerTierName != null) customerTierName = customerTierName.trim();
				customerTierIDs.addElement(new Integer(customerTierID));
				customerTierNames.addElement(customerTierName);
            }
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		// Set the datalist for the combo box.
		String currValue = (String)customerTier.getSelectedItem();
		customerTier.setDataList(customerTierNames);
		if (currValue != null) customerTier.setSelectedItem(currValue);
		customerTier.setPreferredSize(new Dimension(220, 20));
	}	
	
	/**
	 * Returns an empty string, not null, when the ID is unknown; a null ID is looked up as "",
	 * which matches the placeholder entry.
	 */
	private String getUserName(String userID)
	{
		String userName = "";
		
		if (userID == null) userID = "";
		int i = userIDs.indexOf(userID);
		if (i >= 0) userName = userNames.elementAt(i);
		
		return userName;
	}
	
	/**
	 * Returns "" for an unknown name, so the salesRep subquery in executeQuery then matches users
	 * with an empty ID.
	 */
	private String getUserID(String userName)
	{
		String userID = "";
		
		if (userName == null) userName = "";
		// getUsers lists a repeated name with its ID, so each name resolves to one user ID.
		int i = userNames.indexOf(userName);
		if (i >= 0) userID = userIDs.elementAt(i);
		
		return userID;
	}
	
	/**
	 * Same shape as getCustomerTiers but for users: fills parallel ID and name vectors in UserName
	 * order and refreshes the sales rep combo, keeping its current choice when possible.
	 */
	private void getUsers()
		throws Exception
	{	
		// Clear the two vectors.
		userIDs.removeAllElements();
		userNames.removeAllElements();
		
		// Add a null value.
		userIDs.addElement("");
		userNames.addElement("");
		
		// Setup the query.
		String query =
			" select UserID," +
			"\t UserName " +
			"from" +
			"\t tblUser " +
			"order by " +
			"UserName"
			;
		
		// Run the query.
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) 
			{
				String userID = resultSet.getString(1);
				String userName = resultSet.getString(2);
				if (userID != null) userID = userID.trim();
				if (userName != null) userName = userName.trim();
				// Users with a blank or null name are listed under their ID, so every entry in the
				// combo has visible text.
				if ((userName == null || userName.equals("")) && userID != null) userName = userID;
				// Two users sharing a name: the second is listed with its ID, so it can be chosen.
				if (userNames.contains(userName)) userName += " (" + userID + ")";
				userIDs.addElement(userID);
				userNames.addElement(userName);
            }
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		// Set the datalist for the combo box.
		String currValue = (String)salesRep.getSelectedItem();
		salesRep.setDataList(userNames);
		if (currValue != null) salesRep.setSelectedItem(currValue);
		salesRep.setPreferredSize(new Dimension(170, 20));
	}		
	
	// Called when a key is pressed.
	public void keyPressed(KeyEvent ke)
	{
		// Building a KeyStroke from code and modifiers lets the comparisons below match Ctrl+F,
		// Ctrl+L and Ctrl+G exactly, with no extra modifiers.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
		KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
		KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK);
		KeyStroke ctrlG = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK);
		
		// Ctrl+F runs the search, Ctrl+L clears filter and results, and Ctrl+G resets only the
		// filter; each combination is independent of the others.
		if (keyStroke.equals(ctrlF)) find();
		
		if (keyStroke.equals(ctrlL)) clear();
		
		if (keyStroke.equals(ctrlG)) clearFilter();
	}
	
	// Called when a key is released.
	public void keyReleased(KeyEvent ke) { }
	
	// Called when a key is pressed and released.
	public void keyTyped(KeyEvent ke)
	{
		// Enter in a selected row.
		if (chooseCustomerModel.getRowCount() > 0)
		{
			// For keys from the buttons the current selection is used, but for keys typed in the
			// table the earlier row is used, because JTable's Enter key binding has already moved
			// the selection down one row by the time keyTyped arrives.
			int rowID = selectedRow;
			// Example: the user is on row 3 and presses Enter; the table moves to row 4, the
			// listener records previousSelectedRow = 3, and row 3 is reselected below before the
			// customer is shown.
			if (ke.getSource() instanceof JTable) rowID = previousSelectedRow;
			if (rowID < 0) rowID = 0;
			if (ke.getKeyChar() == '\n')
			{			
				// A multi-row selection is left as it is, so Enter on several selected rows passes
				// all of them; the bound check skips reselecting a row that no longer exists.
				if ((ke.getSource() instanceof JTable) && (chooseCustomerTable.getSelectedRowCount() == 1) &&
					(rowID < chooseCustomerTable.getRowCount())) chooseCustomerTable.setRowSelectionInterval(rowID, rowID);
				showCustomer();
				dialog.dispose();
			}
		}
		
		// Escape.
		if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) dialog.dispose();
	}
	
	/**
	 * Loads the tier and user lists and then sets archived to No; that change differs from
	 * currentArchivedIndex (0), so the archived listener fires and runs the first search before
	 * the dialog is shown.
	 */
	public void init()
	{
		// Populate the customer tier and sales rep combos.
		try
		{
			// Both lists load in a single try, so a tier failure also skips loading users; the
			// error is shown and the dialog still opens.
			getCustomerTiers();
			getUsers();
		}
		catch(Exception ex) { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
		
		// Preset the archived combo box.
		archived.setSelectedIndex(booleanValue_NO);
	}	
	
	/**
	 * Each combo whose index really changes fires its listener, so this can run find() several
	 * times, once per filter that was not already at its default.
	 */
	public void clearFilter()
	{
		// Index 0 is the blank entry in every filter combo, meaning no filter, except archived,
		// whose default is No.
		customerType.setSelectedIndex(0);
		customerTier.setSelectedIndex(0);
		customerStatus.setSelectedIndex(0);
		salesRep.setSelectedIndex(0);
		archived.setSelectedIndex(booleanValue_NO);
	}
	
	/**
	 * Any searches fired by clearFilter run first and their results are then discarded, leaving an
	 * empty table with the navigation and Ok controls turned off.
	 */
	public void clear()
	{
		okay.setEnabled(false);
		
		clearFilter();
		
		// Emptying the model fires a full table change, so the column setup below has to be
		// applied again.
		chooseCustomerModel.clear();
		setColumnSizes();
		setColumnCells();
		// The navigation controls are hidden, not just disabled, so an empty table shows no paging
		// state; find() makes them visible again.
		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
	}	
	
	/**
	 * Rebuilds and runs the query for the current filter and sort, then updates the navigation and
	 * Ok button from the outcome.
	 */
	public void find()
	{
		// Set up a wait cursor.
		parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        chooseCustomerTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// Run the query.
		try
		{
			// A query error is reported but processing continues, so the table then shows whatever
			// the model holds, often no rows, which takes the no-results path below.
			chooseCustomerModel.executeQuery();
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The model fired a full table change while loading, so columns must be set up again
		// before the table is used.
		setColumnSizes();
		setColumnCells();
		
		// If no rows returned, display message.
		if (chooseCustomerModel.getRowCount() < 1)
		{
			// The empty path hides paging, disables Ok and reports to the shared navigation status
			// bar instead of opening a dialog.
			chooseCustomerModel.clear();
			chooseCustomerModel.clear();
			setColumnSizes();
			setColumnCells();			
			navigateBack.setVisible(false);
			navigateForward.setVisible(false);
			navigateLabel.setVisible(false);
			okay.setEnabled(false);
			Params.navigation.setStatus("No matching entries found");
		}
		else
		{
			// Preset the navigation buttons and label.
			chooseCustomerTable.addRowSelectionInterval(0, 0);
			// Focus moves to the table so Enter or the arrow keys act on the first row at once.
			chooseCustomerTable.requestFocus();
			navigateBack.setVisible(true);
			navigateForward.setVisible(true);
			navigateLabel.setVisible(true);
			navigateBack.setEnabled(false);
			// A new search always starts on the first page, so back stays disabled; forward is
			// enabled only when the load stopped at the page limit rather than at the end of the
			// results.
			if (!chooseCustomerModel.getEndOfRecords()) navigateForward.setEnabled(true);
			
			// Enable the Okay button.
			okay.setEnabled(true);
		}
		
        // Reset the default cursor.
        parentFrame.setCursor(Cursor.getDefaultCursor());
        dialog.setCursor(Cursor.getDefaultCursor());
        chooseCustomerTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
		
		// Repacking lets the dialog resize to fit the controls that were just shown or hidden.
		dialog.pack();
	}
	
    /**
     * Can be called from outside, and is guarded in case the dialog was never created, such as
     * when the parent window was neither a JFrame nor an EscapeDialog.
     */
    public void close()
    {
        if (dialog != null) dialog.dispose();
    }
	
	/**
	 * Holds a single page of customers as display rows plus a parallel vector of their IDs, and
	 * tracks the page's position in the full result using 1-based record numbers.
	 */
	class ChooseCustomerModel extends AbstractTableModel
	{
		/**
		 * Both queries are rebuilt by executeQuery and reused by the paging methods, so paging
		 * always follows the filter and sort of the last search.
		 */
		String query;
		String countQuery;
		ResultSet resultSet;
		String[] columnNames = 
		{
			"Name",
			"Address",
			"Type",
		};
		/**
		 * Each inner vector holds name, formatted address and type name, in that column order.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		
		// Stores the primary key(s) of the columns.
		Vector<Long> keys = new Vector<Long>();
		
		// The record set control fields;
		boolean endOfRecords = false;
		/**
		 * firstRecordSetRow and lastRecordSetRow are 1-based record numbers for the first and last
		 * rows on the current page; lastRecordSetRow is 0 before anything has loaded.
		 */
		int firstRecordSetRow = 1;
		int lastRecordSetRow = 0;
		int numRecords = 0;
		int numCurrentSetRows = 0;
		/**
		 * Maximum rows loaded per page; with 1,200,000 matches the pages would be records 1 to
		 * 500000, 500001 to 1000000 and 1000001 to 1200000.
		 */
		int numRecordSetRows = 500000;

		public ChooseCustomerModel()
		{
			super();			
		}

		/**
		 * Builds the SQL text, refreshes the total count, resets the paging state and loads the
		 * first page; on a load failure the exception goes back to find().
		 */
		public void executeQuery()
			throws Exception
		{
			// Build up the select statement.
			query =
				" select tblCustomer.ID," +
				"\t     tblCustomer.TradingName," +
				"        tblAddress.Line1," +
				"        tblAddress.Line2," +				
				"        tblAddress.Line3," +				
				"        tblAddress.Town," +				
				"        tblAddress.County," +				
				"        tblAddress.Postcode," +	
				"        tblAddress.Country," +	
				"\t     tblCustomer.CustomerTypeID " +				
				"from " +
				"  tblCustomer " +
				"left join tblAddress on " +
				"    tblAddress.ID = tblCustomer.AddressID";
			countQuery =
				" select count(*) " +
				"from " +
				"  tblCustomer " +
				"left join tblAddress on " +
				"    tblAddress.ID = tblCustomer.AddressID"				
				;
				
			// Stays null until the first condition is added, so that condition opens with " where
			// " and each later one is joined with " and ".
			String whereClause = null;
			
			// In allocations mode, leave out customer types 4 and 6.
			if (mode == mode_ALLOCATIONS)
			{
				// For example, allocations mode plus archived No gives " where CustomerTypeID not
				// in (4, 6) and tblCustomer.Archived = 'F'".
				if(whereClause == null) whereClause = " where CustomerTypeID not in (4, 6)";
				else whereClause += " and CustomerTypeID not in (4, 6)";				
			}		
				
			// Customer type.
			if (customerType.getSelectedIndex() > 0)
			{
				// The combo items come from Params.customerTypes, so the same index into
				// Params.customerTypeIDs gives the type's ID; the two arrays have to stay in step.
				if (whereClause == null) whereClause = " where tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()];
				else whereClause += " and tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()];
			}
			
			// Customer tier.
			if (customerTier.getSelectedIndex() > 0)
			{
				// The tier is resolved by name, not by combo index, through the lookup vectors
				// filled in getCustomerTiers.
				if (whereClause == null) whereClause = " where tblCustomer.CustomerTierID = " + getCustomerTierID((String)customerTier.getSelectedItem());
				else whereClause += " and tblCustomer.CustomerTierID = " + getCustomerTierID((String)customerTier.getSelectedItem());
			}		
		
			// Customer status.
			if (customerStatus.getSelectedIndex() > 0)
			{
				// The combo index itself is written as the status ID, so the entries of
				// Params.customerStatus must be ordered by their IDs starting at 1.
				if (whereClause == null) whereClause = " where tblCustomer.CustomerStatusID = " + customerStatus.getSelectedIndex();
				else whereClause += " and tblCustomer.CustomerStatusID = " + customerStatus.getSelectedIndex();
			}		
			
			// Sales rep.
			if (salesRep.getSelectedIndex() > 0)
			{
				// The chosen display name is turned back into a user ID, which is passed through
				// StringManager.SQLStringFormat before it is placed inside the quoted literal.
				if (whereClause == null) whereClause = " where " + " tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRep.getSelectedItem())) + "')";
				else whereClause += " and " + "   tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRep.getSelectedItem())) + "')";
			}
			
			// Archived.
			if (archived.getSelectedIndex() > 0)
			{
				// Index 1 (Yes) keeps only archived customers and index 2 (No) only non-archived
				// ones; 'T' and 'F' are the stored flag values.
				if (archived.getSelectedIndex() == booleanValue_YES)
				{
					if (whereClause == null) whereClause = " where tblCustomer.Archived = 'T'";
					else whereClause += " and tblCustomer.Archived = 'T'";
				}
				else if (archived.getSelectedIndex() == booleanValue_NO)
				{
					if (whereClause == null) whereClause = " where tblCustomer.Archived = 'F'";
					else whereClause += " and tblCustomer.Archived = 'F'";					
				}
			}	

			// Now add the where clause to the query.
			if (whereClause != null)
			{
				// The count query gets the same filter, so its total matches the rows that paging
				// can reach.
				query += whereClause;
				countQuery += whereClause;
			}
				
			// And the ordering.
			if (sortColumn == 0) query += " order by tblCustomer.TradingName " + sortDirection;
			if (sortColumn == 1) query += " order by tblAddress.Line1 " + sortDirection;
			if (sortColumn == 2) query += " order by tblCustomer.CustomerTypeID " + sortDirection;
				
			// Count the records.
			try { getNumRecords(); }
			catch(Exception ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
				
			// Now ready to load up the first record set.
			firstRecordSetRow = 1;
			lastRecordSetRow = 0;
			endOfRecords = false;
			// The catch rethrows unchanged, so any load failure reaches find().
			try { nextRecordSet(); } catch(Exception e) { throw e; }
		}
		
		/**
		 * Stores the total match count that the navigation label shows after "of"; when the result
		 * has no row, numRecords keeps its previous value.
		 */
		public void getNumRecords()
			throws Exception
		{
			// Run the query.
			try
			{
				resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
				// The count query returns a single row with the count in column 1.
				if (resultSet.next()) numRecords = resultSet.getInt(1);
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}			
		
		/**
		 * Loads the page after the current one by rerunning the full query and stepping past every
		 * record already shown, since the result set is read only forward.
		 */
		public void nextRecordSet()
			throws Exception
		{
			// After the last page has loaded this does nothing, leaving the current rows in place.
			if (endOfRecords) return;

			// New vectors replace the old ones before the query runs, so a failure leaves the
			// model empty until the next load.
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Long>();
			
			// Run the query.
			try
			{
				resultSet = DatabaseManager.executeQuery("db_statement", query);
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			
			// Skip the required number of records in the result set.
			if (lastRecordSetRow > 0)
			{
				// Steps past lastRecordSetRow records and leaves firstRecordSetRow one past them;
				// after page 1 ends at 500000, this skips 500000 rows and the next page starts at
				// 500001.
				firstRecordSetRow = 1;
				while (firstRecordSetRow <= lastRecordSetRow)
				{
					resultSet.next();
					firstRecordSetRow++;
				}
			}
			
			// Now load the current record set.
			try { loadRecordSet(); } catch(Exception e) { throw e; }
			
			// Closed here only on success; when a load throws, the close is skipped.
			resultSet.close();
		}
		
		/**
		 * Loads the page before the current one by rerunning the query and skipping to that page's
		 * start, found by stepping back from the current last row.
		 */
		public void previousRecordSet()
			throws Exception
		{
			// On the first page there is nothing earlier, so the call returns with rows unchanged.
			if (firstRecordSetRow == 1) return;

			rows = new Vector<Vector<Object>>();
			keys = new Vector<Long>();
			
			// Run the query.
			try
			{
				resultSet = DatabaseManager.executeQuery("db_statement", query);
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}	
			
			// Skip the required number of records in the result set.
			if (firstRecordSetRow > 1)
			{
				endOfRecords = false;
				firstRecordSetRow = 1;
				// The previous page ends numCurrentSetRows + numRecordSetRows before the current
				// last row; for a last page of records 1000001 to 1200000, 1200000 - (200000 +
				// 500000) = 500000 rows are skipped, so loading restarts at 500001.
				while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)))
				{
					resultSet.next();
					firstRecordSetRow++;
				}
				// lastRecordSetRow is set to the skipped count because loadRecordSet adds one for
				// each row it reads, bringing it back to 1000000 in that example.
				lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
			}
			
			// Now load the current record set.
			try { loadRecordSet(); } catch(Exception e) { throw e; }
			
			// Close resultSet   
			resultSet.close();
		}		
	
		/**
		 * Reads up to numRecordSetRows rows from the open resultSet into rows and keys, advancing
		 * lastRecordSetRow, then notifies the table and updates the navigation label.
		 */
		private void loadRecordSet()
			throws Exception
		{
			// Reset so previousRecordSet can later tell how many rows this page holds.
			numCurrentSetRows = 0;

			// Populate the rows vector from the database reuslt set.
			for (int row = 0; row < numRecordSetRows; row++)
			{
				// Running out of rows before the page limit marks the end, which disables forward
				// navigation; a page that fills exactly to the limit leaves the flag false.
				if (!resultSet.next())
				{
					endOfRecords = true;
					break;
				}
				
				// Retrieve the actual fields from the database.
				long ID = resultSet.getLong(1);
				String customerName = resultSet.getString(2);
				String addressLine1 = resultSet.getString(3);
				String addressLine2 = resultSet.getString(4);				
				String addressLine3 = resultSet.getString(5);	
				String addressTown = resultSet.getString(6);	
				String addressCounty = resultSet.getString(7);	
				String addressPostcode = resultSet.getString(8);	
				String addressCountry = resultSet.getString(9);					
				int customerTypeID = resultSet.getInt(10);				

				// Trim any stings.
				if (customerName != null) customerName = customerName.trim();
				else customerName = "";
				// Nulls and empty strings pass through untouched, and Params.formatAddress
				// receives them as they are.
				if (addressLine1 != null && !addressLine1.equals("")) addressLine1 = addressLine1.trim();
				if (addressLine2 != null && !addressLine2.equals("")) addressLine2 = addressLine2.trim();
				if (addressLine3 != null && !addressLine3.equals("")) addressLine3 = addressLine3.trim();
				if (addressTown != null && !addressTown.equals("")) addressTown = addressTown.trim();
				if (addressCounty != null && !addressCounty.equals("")) addressCounty = addressCounty.trim();
				if (addressPostcode != null && !addressPostcode.equals("")) addressPostcode = addressPostcode.trim();
				if (addressCountry != null && !addressCountry.equals("")) addressCountry = addressCountry.trim();
				// The formatted text is what appears in the multi-line address cell.
				String address = Params.formatAddress(addressLine1, addressLine2, addressLine3, addressTown, addressCounty, addressPostcode, addressCountry);
				
				// Get the customer type name from the ID integer.
				int idx = 0;
				// An ID that matches no known type leaves idx at 0, so the first entry in
				// Params.customerTypes is shown.
				for (int i = 0; i < Params.customerTypeIDs.length; i++)
				{
					if (customerTypeID == Params.customerTypeIDs[i])
					{
						idx = i;
						break;
					}
				}
				String customerType = Params.customerTypes[idx];

				// Add the row data to the vector.			
				Vector<Object> newRow = new Vector<Object>();
				newRow.addElement(customerName);
				newRow.addElement(address);
				newRow.addElement(customerType);
				rows.addElement(newRow);

				// Add the unique ID to the keys vector.
				keys.addElement(new Long(ID));			

				// One is added to lastRecordSetRow for each row read, so after this loop it equals
				// the record number of the page's last row.
				numCurrentSetRows++;
				lastRecordSetRow++;				
			}

			// Notify the table.
			try { fireTableChanged(null); } catch(Exception e) { }
			
			// Set the label text.
			navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
		}
		
		/**
		 * Empties the table without touching the paging counters; the next executeQuery resets
		 * those.
		 */
		public void clear()
		{
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Long>();
			
			// Notify the table.
			try { fireTableChanged(null); } catch(Exception e) { }
		}
		
		// Handlers for the class variables.
		public int getFirstRecordSetRow() { return firstRecordSetRow; }
		/**
		 * lastRecordSetRow is also the base for both skip calculations, so it must only be changed
		 * by the paging methods.
		 */
		public int getLastRecordSetRow() { return lastRecordSetRow; }
		public int getNumCurrentSetRows() { return numCurrentSetRows; }
		/**
		 * Returns the total count from the count query, not the page size field, despite the name.
		 */
		public int getNumRecordSetRows() { return numRecords; }
		public boolean getEndOfRecords() { return endOfRecords; }
	
		// Return the number of coumns of the table.
		public int getColumnCount() { return columnNames.length; }
	
		// Return the number of rows of the table.
		public int getRowCount() { return rows.size(); }
	
		// Return the name of a given column.
		public String getColumnName(int column)
		{
			// Assumes column is in the range 0 to 2; a larger value throws from the array access.
			if (columnNames[column] != null) return columnNames[column];
			return "";
		}
	
		// Return the class for a particular column.
		public Class getColumnClass(int column)
		{
			if (column == 0) return String.class;
			else if (column == 1) return String.class;
			else if (column == 2) return String.class;
			else return Object.class;
		}
	
		// Returns weather a cell is editable or not (always true bacause we have a custom cell editor).
		public boolean isCellEditable(int row, int column)
		{
			// Opening the editor on a click is what lets the editor's own mouse and Enter handlers
			// pick the customer.
			return true;
		}
	
		// Returns the class key value for a particular row.
		public Long getKeyValueAt(int aRow)
		{
			// The keys vector is filled in step with rows, so a table row index gives that
			// customer's ID.
			return (keys.elementAt(aRow));
		}
	
		public void setKeyValueAt(Long value, int row)
		{
			keys.setElementAt(value, row);
		}

		// Returns the value for a particular cell with in the table.
		public Object getValueAt(int aRow, int aColumn)
		{
			// Rows are held in display column order, so the view's column index reads the cell
			// directly.
			Vector row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}

		// Sets the value for a particular cell with in the table.
		public void setValueAt(Object value, int row, int column)
		{
			// Changes only the in-memory row, never the database, then repaints that one cell.
			Vector dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
			fireTableCellUpdated(row, column);
		}
	}
}
