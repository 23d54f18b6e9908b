package com.welrira.axiom;

import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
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
import java.io.File;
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class POSProducts extends JPanel implements  KeyListener
{
    private POSProductsModel         posProductsModel          = new POSProductsModel();
    private JTable                   posProductsTable          = new JTable(posProductsModel);
    private JScrollPane              posProductsTableScrollPane= new JScrollPane(posProductsTable);

    private JButton                  navigateBack;
    private JButton                  navigateForward;
    private JLabel                   navigateLabel             = new JLabel();
    private POSProductSearchDetails         productSearchDetails;

    /**
     * SQL fragment appended as is to both queries; null means no filter.
     */
    private String                   whereClause               = null;
    /**
     * Model index of the sort column, 0 to 4, matching the order by choices in executeQuery;
     * starts on Description. Any other value leaves the result unsorted.
     */
    private int                      sortColumn                = 1;
    private String                   sortDirection             = "asc";

    private KeyEvent                 lastKeyEvent;

    /**
     * selectedRow is the lowest selected index after the latest selection change and
     * previousSelectedRow the one before it. selectedRow becomes -1 when the selection is cleared.
     */
    private int                      selectedRow               = 0;
    private int                      previousSelectedRow       = 0;

    private JButton                  exportToExcel             = new JButton("Export", Images.excelIcon);

    /**
     *	Initialize the POS Products Table Panel.
     */
    POSProducts()
    {
        // Create the panels
        JPanel filterPanel = setupFilterPanel();
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();

        // Set the layout of the main panel
        setLayout( new BorderLayout(0,10) );
        add( filterPanel, BorderLayout.NORTH );
        add( posProductsTableScrollPane, BorderLayout.CENTER );
        add( navigationPanel, BorderLayout.SOUTH );

        setBorder( new EmptyBorder( 10,5,5,5 ) );
    }

    /**
     *	Setup the filter panel containing the export button.
     *
     *  @return	The filter panel.
     */
    private JPanel setupFilterPanel()
    {
        exportToExcel.setFont(exportToExcel.getFont().deriveFont(11F));
        exportToExcel.setToolTipText("Export the selected products to Excel");
        // The export uses the current filter and sort, so the file follows the order on screen.
        // When no file comes back, nothing is opened.
        exportToExcel.addActionListener( new ActionListener()
        { public void actionPerformed(ActionEvent e)
        { try
        { File exportFile =
          new ExportPOSProductsToExcel(Params.frame,
                  whereClause,
                  sortColumn,
                  sortDirection).writeToFile();
            // Open the file
            if ( exportFile != null )
            { Desktop.getDesktop().open(exportFile); }
        }
        catch (Exception ex)
        { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
        }
        });

        // Setup the filter panel
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(exportToExcel);
        return (filterPanel);
    }

    /**
     *	Setup the results table.
     */
    private void resultsTable()
    {
        // Setup the POS Products table
        posProductsTable.setPreferredScrollableViewportSize(new Dimension(900,480));
        posProductsTableScrollPane.setPreferredSize(new Dimension(910,500));

        // Setup table column widths
        setColumnSizes();
        setColumnCells();

        // Set table format
        posProductsTable.setShowHorizontalLines(false);

        // Add header listener
        JTableHeader th = posProductsTable.getTableHeader();
        th.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel columnModel = posProductsTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                // Converted to the model index so sorting follows the field, not its position,
                // after columns have been dragged.
                int column = posProductsTable.convertColumnIndexToModel(viewColumn);
                // column is -1 when the click falls right of the last column. Clicking the sorted
                // column flips its direction, and any other column starts ascending. A double
                // click arrives first as a single click, so it flips once.
                if (e.getClickCount() == 1 && column != -1)
                {
                    if (column == sortColumn)
                    {
                        if (sortDirection.equals("asc"))
                        { sortDirection = "desc"; }
                        else
                        { sortDirection = "asc"; }
                    }
                    else
                    { sortDirection = "asc"; }
                    sortColumn = column;
                    productSearch();
                }
            }
        });

        //Create the table selection listener
        posProductsTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                previousSelectedRow = selectedRow;
                // This is -1 when the selection is empty; productDetails treats a negative row as
                // row 0.
                selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
            }
        });

        //Add a listener for the mouse
        posProductsTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if ( e.getClickCount() == 2 )
                {
                    try
                    {
                        posProductsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The first click of the double click has already selected the row, so
                        // selectedRow is the row clicked.
                        productDetails(selectedRow);
                        posProductsTable.setCursor(Cursor.getDefaultCursor());
                    }
                    catch (Exception ex)
                    { posProductsTable.setCursor(Cursor.getDefaultCursor());
                      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
                }
            }
        });

        //Add a listener for key presses
        posProductsTable.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent ke)
            {
                if ( ke.getKeyChar() == '\n' )
                {
                    try
                    {
                        posProductsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // JTable's own Enter action moves the selection to the next row before
                        // keyTyped arrives. previousSelectedRow therefore holds the row that was
                        // highlighted when Enter was pressed.
                        productDetails(previousSelectedRow);
                        posProductsTable.setCursor(Cursor.getDefaultCursor());
                    }
                    catch (Exception ex)
                    { posProductsTable.setCursor(Cursor.getDefaultCursor());
                      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
                }
            }
        });
    }

    /**
     *	Setup the navigation panel, the record count and the navigation buttons.
     *
     *  @return	The navigation panel.
     */
    private JPanel setupNavigationPanel()
    {
        // Create the navigation buttons
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);

        // Setup buttons
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22,22));
        navigateForward.setPreferredSize(new Dimension(22,22));
        // Both stay disabled until a search shows rows and sets them.
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        // Setup the label
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // Add event handler for previous button
        navigateBack.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent ae)
        { try
        { navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            posProductsModel.previousRecordSet();
            navigateBack.setCursor(Cursor.getDefaultCursor());
            // Reapplied because the page reload rebuilt the columns. Row 0 is reselected since the
            // reload cleared the selection. Back stays enabled unless the page starts at row 1,
            // and forward until a load reaches the end.
            setColumnSizes();
            setColumnCells();
            posProductsTable.addRowSelectionInterval(0,0);
            posProductsTable.requestFocus();
            if ( posProductsModel.getFirstRecordSetRow() == 1 )
            { navigateBack.setEnabled(false); }
            else
            { navigateBack.setEnabled(true); }
            if ( posProductsModel.getEndOfRecords() )
            { navigateForward.setEnabled(false); }
            else
            { navigateForward.setEnabled(true); }
        }
        catch(Exception e)
        { JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
        }
        });

        // Add event handler for next button
        navigateForward.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent ae)
        { try
        { navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            posProductsModel.nextRecordSet();
            navigateForward.setCursor(Cursor.getDefaultCursor());
            // As for the back button: the reload rebuilt the columns and cleared the selection.
            setColumnSizes();
            setColumnCells();
            posProductsTable.addRowSelectionInterval(0,0);
            posProductsTable.requestFocus();
            if ( posProductsModel.getFirstRecordSetRow() == 1 )
            { navigateBack.setEnabled(false); }
            else
            { navigateBack.setEnabled(true); }
            if ( posProductsModel.getEndOfRecords() )
            { navigateForward.setEnabled(false); }
            else
            { navigateForward.setEnabled(true); }
        }
        catch(Exception e)
        { JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
        }
        });

        // Setup the navigation panel
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // Two equal columns: the record label in the left half, and the buttons right-aligned in
        // the right half.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        return (navPanel);
    }

    /**
     *	Set the table column widths.
     */
    private void setColumnSizes()
    {
        TableColumn column = null;
        // Indexes are view positions. Preferred widths total 1100 against a 900 pixel viewport, so
        // under JTable's default auto-resize they act as relative weights. Description gets 500 of
        // 1100.
        column = posProductsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(100);
        column = posProductsTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(500);
        column = posProductsTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(300);
        column = posProductsTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(100);
        column = posProductsTable.getColumnModel().getColumn(4);
        column.setPreferredWidth(100);
    }

    /**
     *	Set the table column cells.
     */
    private void setColumnCells()
    {
        TableCellRenderer headerRenderer = posProductsTable.getTableHeader().getDefaultRenderer();
        // The header renderer is shared by all columns. The instanceof check skips look and feels
        // whose header renderer is another class.
        if (headerRenderer instanceof DefaultTableCellRenderer)
        { ((DefaultTableCellRenderer) headerRenderer).setToolTipText("POS Products");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER); }
        MyDefaultCellRenderer renderer;
        // Each column needs its own renderer, since each carries its own tooltip and alignment.
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product code");
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        posProductsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product description");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        posProductsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Supplier");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        posProductsTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Brand");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        posProductsTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Category");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        posProductsTable.getColumnModel().getColumn(4).setCellRenderer(renderer);
    }

    /**
     *	Scroll to row.
     */
    private void scrollRowToVisible(int row)
    {
        JViewport viewport = posProductsTableScrollPane.getViewport();
        Rectangle rect = posProductsTable.getCellRect(row, 0, true);
        // Puts the row's top edge at the top of the viewport, not merely somewhere in view.
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    /**
     *	View POS Product details.
     *
     *  @param	An Integer containing the row ID of the POS Product.
     */
    public void productDetails(Integer rowID) throws Exception
    {
        productDetails(rowID.intValue());
    }

    /**
     *	View POS Product details.
     *
     *  @param	An int containing the row ID of the POS Product.
     */
    public void productDetails(int rowID) throws Exception
    {
        // A negative index comes from an empty selection and is mapped to the first row. If the
        // page itself is empty, the key lookup throws instead.
        if (rowID < 0) { rowID = 0; }

        long productID = ((Long)posProductsModel.getKeyValueAt(rowID,0)).longValue();
        boolean enablePrevious = true;
        boolean enableNext = true;

        // Row indexes refer to the current page only, since the model holds one page at a time.
        // Previous and next in the details view stop at the page's first and last rows.
        if (rowID == 0)
        { enablePrevious = false; }

        if (rowID == posProductsModel.getRowCount() - 1)
        { enableNext = false; }

        // Find the POS Product in the POSProductDetails class
        try
        {
            POSProductDetails productDetails = new POSProductDetails(this);
            productDetails.find(rowID, productID, enablePrevious, enableNext);
        }
        catch (Exception e)
        { throw e; }
    }

    /**
     *	Add a POS Product to the table.
     *
     *  @param	productID		Long containing the POS Product ID
     *  @param	productCode		String containing the POS Product Code
     *  @param	description		String containing the POS Product Description
     *  @param	supplier		String containing the Supplier Name
     *  @param	brand			String containing the Brand Name
     *  @param	category		String containing the Category Name
     *  @return					Integer containing the row ID of the POS Product
     */
    public Integer productAdded(Long productID,
                                String productCode, String description,
                                String supplier, String brand, String category) throws Exception
    { int rowId = 0;

        // Check for a selected row
        if (posProductsTable.getSelectedRowCount() > 0)
        {
            // A new row goes just below the selected row, or at the top when nothing is selected.
            // insertElementAt accepts an index equal to the size, so inserting below the last row
            // works.
            rowId = posProductsTable.getSelectedRow();
            rowId++;
        }

        // Add the product details to the table
        posProductsModel.addRow(rowId);
        // addRow fires a null change event, which rebuilds the columns, so widths and renderers
        // are set again before the new row is filled in.
        setColumnSizes();
        setColumnCells();
        // The returned row index is what productSaved later receives; it points at the right row
        // only while the same page is shown.
        posProductsModel.setKeyValueAt(productID, rowId, 0);
        posProductsModel.setValueAt(productCode, rowId, 0);
        posProductsModel.setValueAt(description, rowId, 1);
        posProductsModel.setValueAt(supplier, rowId, 2);
        posProductsModel.setValueAt(brand, rowId, 3);
        posProductsModel.setValueAt(category, rowId, 4);
        posProductsTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        save();

        return (new Integer(rowId));
    }

    /**
     *	Save a POS Product's details.
     *
     *  @param	rowId			Integer containing the row number of the POS Product.
     *  @param	productID		Long containing the POS Product ID
     *  @param	productCode		String containing the POS Product Code
     *  @param	description		String containing the POS Product Description
     *  @param	supplier		String containing the Supplier Name
     *  @param	brand			String containing the Brand Name
     *  @param	category		String containing the Category Name
     */
    public void productSaved(Integer rowId,
                             Long productID,
                             String productCode,
                             String description,
                             String supplier,
                             String brand,
                             String category) throws Exception
    {
        // Save the product's details to the table
        posProductsModel.setValueAt(productCode, rowId.intValue(), 0);
        posProductsModel.setValueAt(description, rowId.intValue(), 1);
        posProductsModel.setValueAt(supplier, rowId.intValue(), 2);
        posProductsModel.setValueAt(brand, rowId.intValue(), 3);
        posProductsModel.setValueAt(category, rowId.intValue(), 4);

        save();
    }

    /**
     *	Find the previous POS Products in the table, update the navigation buttons.
     *
     *  @param	details			The POSProductDetails class
     *  @param	rowIdParam		Integer containing the row number of the POS Product.
     */
    public void previousRecord(POSProductDetails details, Integer rowIdParam) throws Exception
    {
        // Moves one row up within the current page. Row 0 has no previous row, so the details get
        // enablePrevious false there.
        int rowId = rowIdParam.intValue() - 1;

        // Clear the previously selected row
        posProductsTable.clearSelection();
        // The selection is cleared first so only the row now shown stays highlighted.
        posProductsTable.addRowSelectionInterval(rowId, rowId);

        long productID = ((Long)posProductsModel.getKeyValueAt(rowId,0)).longValue();
        boolean enablePrevious = true;

        if (rowId == 0)
        { enablePrevious = false; }

        // Find the POS Product
        details.find(rowId, productID, enablePrevious, true);
    }

    /**
     *	Find the next POS Product in the table, update the navigation buttons.
     *
     *  @param	details			The POSProductDetails class
     *  @param	rowIdParam		Integer containing the row number of the POS Product.
     */
    public void nextRecord(POSProductDetails details, Integer rowIdParam) throws Exception
    {
        // Moves one row down within the current page. The last row of the page gets enableNext
        // false.
        int rowId = rowIdParam.intValue() + 1;

        // Clear the previously selected row
        posProductsTable.clearSelection();
        posProductsTable.addRowSelectionInterval(rowId, rowId);

        long productID = ((Long)posProductsModel.getKeyValueAt(rowId,0)).longValue();
        boolean enableNext = true;

        if (rowId == posProductsModel.getRowCount() - 1)
        { enableNext = false; }

        // Find the POS Product
        details.find(rowId, productID, true, enableNext);
    }

    /**
     *	The key is pressed and released generating a keyPressed,
     *	then a keyReleased and finally a keyTyped event.
     */
    public void keyPressed(KeyEvent ke) {}

    /**
     *	The key is pressed and released generating a keyPressed,
     *	then a keyReleased and finally a keyTyped event.
     */
    public void keyReleased(KeyEvent ke) {}

    /**
     *	The key is pressed and released generating a keyPressed,
     *	then a keyReleased and finally a keyTyped event.
     */
    public void keyTyped(KeyEvent ke)
    {
        if ( ke.getKeyChar() == '\n' )
        {
            // Enter hands over to the navigation's find action.
            Params.navigation.actionFind();
        }
    }

    /**
     *	The application has started so run the first search
     *	on the data.
     */
    public void init()
    { try
    { POSProductSearch defaultSearch = new POSProductSearch(this, Params.frame);
        // Any exception from the default search is ignored, leaving the table as it was with no
        // message.
        defaultSearch.init();
        whereClause = defaultSearch.getWhereClause();
        productSearch();
    }
    catch (Exception e) {}
    }

    /**
     *	Clear any filtering. Nothing to do for this panel.
     */
    public void clearFilter()
    {
    }

    /**
     *	Clear the table and wait for the user to perform another
     * 	function.
     */
    public void clear()
    {
        // With whereClause reset, a later productSearch() without arguments lists every product.
        whereClause = null;
        posProductsModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    /**
     * 	Find button pressed, check if the Search Details
     *	dialog exists, if not, create it, then show it.
     */
    public void find()
    {
        // The search dialog is created once and reused, so its entries persist between opens.
        if ( productSearchDetails == null )
        { productSearchDetails = new POSProductSearchDetails(this); }
        productSearchDetails.show();
    }

    /**
     * 	Run a search against the data.
     */
    public void productSearch(String whereClause)
    {
        this.whereClause = whereClause;
        productSearch();
    }

    /**
     * 	Run a search against the data.
     */
    public void productSearch()
    {
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        posProductsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        { posProductsModel.executeQuery(); }
        catch (Exception e)
        { JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
        // The model signals every reload with a null change event, which JTable treats as a
        // structure change: it rebuilds the columns from the model and clears the selection.
        // Widths and renderers are therefore set again after every reload, and row 0 is reselected
        // below.
        setColumnSizes();
        setColumnCells();
        // An empty result hides the paging controls and reports it in the status bar.
        if ( posProductsModel.getRowCount() < 1 )
        { posProductsModel.clear();
            posProductsModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            Params.navigation.setStatus("No matching entries found");
        }
        else
        { posProductsTable.addRowSelectionInterval(0,0);
            posProductsTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // A new search always starts on the first page, so back is disabled.
            navigateBack.setEnabled(false);
            if ( !posProductsModel.getEndOfRecords() )
            { navigateForward.setEnabled(true); }
            else
            { navigateForward.setEnabled(false); }
        }
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        posProductsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * 	Create a new POS Product. The Product details pop
     * 	up to allow the user to create the product.
     */
    public void add()
    {
        // If the table is being edited save the details
        // and wait.
        if (posProductsTable.isEditing() &&
            posProductsTable.getCellEditor() instanceof DefaultCellEditor)
        { ((DefaultCellEditor) posProductsTable.getCellEditor()).stopCellEditing(); }
        // Open the POS Product details to add a new product.
        POSProductDetails posProductDetails = new POSProductDetails(this);
        posProductDetails.add();
    }

    /**
     * 	Make the cell having the specified row and column number editable
     */
    private void editCell(final int row, final int column)
    {
        EventQueue.invokeLater(new Runnable()
        { public void run()
        { posProductsTable.clearSelection();
            posProductsTable.addRowSelectionInterval(row,row);
            posProductsTable.editCellAt(row, column);
            posProductsTable.requestFocus();
            ((DefaultCellEditor)posProductsTable.getCellEditor(row,column)).getComponent().requestFocus();
        }
        });
    }

    /**
     * 	Save the entry. Nothing is saved from this panel.
     */
    public void save()
            throws Exception
    {
    }

    /**
     * 	Delete button pressed, remove the POS Product from the database.
     */
    public void delete()
            throws Exception
    {
        // If the table is being edited save the details
        // and wait.
        if (posProductsTable.isEditing() &&
            posProductsTable.getCellEditor() instanceof DefaultCellEditor)
        { ((DefaultCellEditor) posProductsTable.getCellEditor()).stopCellEditing(); }

        // Delete the currently selected row
        int rowId = 0;
        if (posProductsTable.getSelectedRowCount() > 0)
        { rowId = posProductsTable.getSelectedRow();
            // Delete all selected rows from the bottom up
            int selectRows[] = posProductsTable.getSelectedRows();
            // Indexes come from the array and count read before the loop, because the loop resets
            // the selection. Deleting from the highest index down keeps the rest valid. With rows
            // 2 and 5 selected, removing 2 first would shift 5 to 4.
            for (int i = (posProductsTable.getSelectedRowCount() - 1); i >= 0; i--)
            { rowId = selectRows[i];
                // A database error propagates at once; rows removed earlier in the loop stay
                // removed.
                try
                { posProductsModel.deleteRow(rowId); }
                catch (Exception e)
                { throw e; }
                // After each removal the row above the deleted one, or row 0, is selected, so one
                // row stays selected while any remain.
                if (posProductsModel.getRowCount() > 0)
                { posProductsTable.clearSelection();
                    if ( rowId == 0 )
                    { posProductsTable.addRowSelectionInterval(0,0); }
                    else
                    { posProductsTable.addRowSelectionInterval(rowId-1,rowId-1); }
                }
            }
        }
        else
        { throw new Exception("No Row Selected"); }
    }

    /**
     * 	Check to see if this panel has been modified.
     */
    public boolean modified()
    {
        return (false);
    }

    /**
     * 	The dialog containing this class has been closed,
     *	and we have access to the parent frame now set the
     * initial focus.
     */
    public void dialogClosed()
    {
        // Request focus
        requestFocus();
    }

    /**
     *	Refresh the current rows. Nothing to do for this panel.
     */
    public void refreshRows()
            throws Exception
    {
    }

    /**
     *  This is the table model that represents the db table.
     */
    class POSProductsModel extends AbstractTableModel
    {
        String query;
        String countQuery;
        ResultSet resultSet;
        String[] columnNames =
        {
             "Code",
             "Description",
             "Supplier",
             "Brand",
             "Category",
        };
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();

        /**
         * Paging state. firstRecordSetRow and lastRecordSetRow are 1-based positions in the query
         * result of the first and last rows shown. numCurrentSetRows is how many rows the page
         * holds, numRecordSetRows is the page size, and numRecords is the total from countQuery.
         */
        boolean endOfRecords     = false;
        int firstRecordSetRow    = 1;
        int lastRecordSetRow     = 0;
        int numRecords           = 0;
        int numCurrentSetRows    = 0;
        int numRecordSetRows     = Params.tableRecordSetSize;

        public POSProductsModel()
        {
        }

        /**
         *	Prepare the query.
         */
        public void executeQuery()
                throws Exception
        {
            // Create the query
            query =
                " select tblPOSProduct.ID," +
                "        tblPOSProduct.ProductCode," +
                "        tblPOSProduct.Description," +
                "        tblSupplier.Name," +
                "        tblBrand.Name," +
                "        tblPOSProductCategory.Name" +
                " from  ((tblPOSProduct left join tblSupplier" +
                             " on tblSupplier.ID = tblPOSProduct.SupplierID)" +
                             " left join tblBrand" +
                             " on tblBrand.ID = tblPOSProduct.BrandID)" +
                             " left join tblPOSProductCategory" +
                             " on tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID";
            countQuery =
                " select count(*)" +
                " from  ((tblPOSProduct left join tblSupplier" +
                                    " on tblSupplier.ID = tblPOSProduct.SupplierID)" +
                                    " left join tblBrand" +
                                    " on tblBrand.ID = tblPOSProduct.BrandID)" +
                                    " left join tblPOSProductCategory" +
                                    " on tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID";

            // whereClause is appended right after the join text of both queries, so it must carry
            // its own leading space and where keyword. The count query gets no order by, since it
            // only counts.
            if (whereClause != null)
            { query += whereClause;
                countQuery += whereClause; }

            // Add the sort clause
            if (sortColumn == 0)
            { query += " order by tblPOSProduct.ProductCode " + sortDirection; }
            if (sortColumn == 1)
            { query += " order by tblPOSProduct.Description " + sortDirection; }
            if (sortColumn == 2)
            { query += " order by tblSupplier.Name " + sortDirection; }
            if (sortColumn == 3)
            { query += " order by tblBrand.Name " + sortDirection; }
            if (sortColumn == 4)
            { query += " order by tblPOSProductCategory.Name " + sortDirection; }

            // Get the Number of records.
            try
            { getNumRecords(); }
            catch (Exception ex)
            { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }

            // Load in some records!
            firstRecordSetRow  = 1;
            // Resetting here lets nextRecordSet start from the first row: lastRecordSetRow 0 skips
            // nothing, and a cleared endOfRecords avoids the early return. A failed count above is
            // reported but loading continues, keeping numRecords from the previous search.
            lastRecordSetRow   = 0;
            endOfRecords       = false;
            try
            { nextRecordSet(); }
            catch (Exception e)
            { throw e; }
        }

        /**
         *	Get the number of records from the database.
         */
        public void getNumRecords()
                throws Exception
        {
            try
            {
                // count(*) yields one row; if none comes back numRecords keeps its old value.
                resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
                if ( resultSet.next() )
                {
                    numRecords = resultSet.getInt(1);
                }
                resultSet.close();
            }
            catch (SQLException ex)
            { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
                                  "] Database error code:" + ex.getErrorCode()); }
        }

        /**
         *	Get the next set of records.
         */
        public void nextRecordSet()
                throws Exception
        {
            // Returns with the current page untouched when the end has been reached or
            // saveModifications refuses.
            if ( endOfRecords ) { return; }

            // If the table is being edited save the contents
            if ( !Params.navigation.saveModifications() )
            { return; }

            // Clear the rows and keys
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();

            // Execute the query
            try
            { resultSet = DatabaseManager.executeQuery("db_statement", query); }
            catch (SQLException ex)
            { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
                                  "] Database error code:" + ex.getErrorCode()); }

            // Scroll forwards to the current set
            if ( lastRecordSetRow > 0 )
            { firstRecordSetRow = 1;
                // firstRecordSetRow counts the skipped rows, so it ends one past lastRecordSetRow.
                // Example: after rows 1 to 50 it skips 50 rows and ends at 51. loadRecordSet then
                // raises lastRecordSetRow to at most 100.
                while ( firstRecordSetRow <= lastRecordSetRow )
                { resultSet.next();
                    firstRecordSetRow++; }
            }
            // Load in some records!
            try
            { loadRecordSet(); }
            catch (Exception e)
            { throw e; }

            // Close the query
            resultSet.close();
        }

        /**
         *	Get the previous set of records.
         */
        public void previousRecordSet()
                throws Exception
        {
            // Already on the first page, so there is nothing before it.
            if ( firstRecordSetRow == 1 ) { return; }

            // If the table is being edited save the contents
            if ( !Params.navigation.saveModifications() )
            { return; }

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();

            // Execute the query
            try
            { resultSet = DatabaseManager.executeQuery("db_statement", query); }
            catch (SQLException ex)
            { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
                                  "] Database error code:" + ex.getErrorCode()); }

            // Scroll forwards to the previous set
            if ( firstRecordSetRow > 1 )
            { endOfRecords           = false;
                firstRecordSetRow    = 1;
                // Skips to the start of the page before the current one: all rows consumed so far,
                // minus this page and one full page. Example: first 101, last 120 and 20 rows
                // shown skips 120 - (20 + 50) = 50 rows. firstRecordSetRow ends at 51 and the
                // reload shows rows 51 to 100.
                while ( firstRecordSetRow <= (lastRecordSetRow -
                        (numCurrentSetRows + numRecordSetRows)) )
                { resultSet.next();
                    firstRecordSetRow++; }
                // lastRecordSetRow drops to the number of rows skipped, 50 in the example above.
                // loadRecordSet then adds the rows it loads, bringing it to 100.
                lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
                if (lastRecordSetRow < 0) lastRecordSetRow = 0;
            }
            // Load in some records!
            try
            { loadRecordSet(); }
            catch (Exception e)
            { throw e; }

            // Close the query
            resultSet.close();
        }

        /**
         *	Load a set of records into the table.
         */
        private void loadRecordSet()
                throws Exception
        {
            // Reset the number of rows in the set
            numCurrentSetRows = 0;

            // Loads at most numRecordSetRows rows from the cursor's current position. endOfRecords
            // becomes true when next() returns false, either inside this loop or in the single
            // read made after a full page, so a page that ends exactly on the last record sets it.
            for ( int row = 0; row < numRecordSetRows; row++ )
            {
                // Load the next record
                if ( resultSet.next() )
                {
                    long ID = resultSet.getLong(1);
                    String productCode = resultSet.getString(2);
                    String description = resultSet.getString(3);
                    String supplierName = resultSet.getString(4);
                    String brandName = resultSet.getString(5);
                    String categoryName = resultSet.getString(6);

                    // Values are trimmed; a null column from an unmatched left join stays null.
                    if ( productCode != null ) productCode = productCode.trim();
                    if ( description != null ) description = description.trim();
                    if ( supplierName != null ) supplierName = supplierName.trim();
                    if ( brandName != null ) brandName = brandName.trim();
                    if ( categoryName != null ) categoryName = categoryName.trim();

                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(productCode);
                    newRow.addElement(description);
                    newRow.addElement(supplierName);
                    newRow.addElement(brandName);
                    newRow.addElement(categoryName);
                    rows.addElement(newRow);

                    // keys runs parallel to rows: the product ID for row i is element 0 of
                    // keys[i]. Every insert and removal must touch both vectors at the same index.
                    Vector<Object> newKey = new Vector<Object>();
                    newKey.addElement(new Long(ID));
                    keys.addElement(newKey);

                    // Increment the rows count
                    numCurrentSetRows++;
                    // lastRecordSetRow counts every row consumed from the query, skipped or
                    // loaded, so it is the 1-based number of the last row shown.
                    lastRecordSetRow++;
                }
                else
                { endOfRecords = true; break; }
            }
            if ( !endOfRecords && !resultSet.next() )
            { endOfRecords = true; }
            // Update the table
            try
            { fireTableChanged(null); } // null = notify all listeners
            catch (Exception e) {}

            // Update current record status
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " +
                getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
        }

        /**
         *	Clear the table
         */
        public void clear()
        {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            // Update the table
            try
            { fireTableChanged(null); } // null = notify all listeners
            catch (Exception e) {}
        }

        /**
         *	This adds a new POS Product row to the table.
         */
        public void addRow(int rowId)
        {
            // Create the POS Product row
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);	// product code
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            rows.insertElementAt(newRow, rowId);

            // Create the POS Product Key row
            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(null);	// product id
            keys.insertElementAt(newKey, rowId);

            // Update the table
            try
            { fireTableChanged(null); } // null = notify all listeners
            catch (Exception e) {}
        }

        /**
         * Removes a row from the current page, deleting the product from the database first when
         * checkDBRow finds it there. Rows with a null key, or whose product no longer exists, are
         * only removed from the table. A row-deleted event is fired rather than a null change, so
         * column widths and renderers are kept.
         */
        public void deleteRow(int rowId)
                throws Exception
        {
            // Check to see if the POS Product exists in the database.
            try
            { if ( checkDBRow(rowId) )
            { // Delete the row
                long productID = ((Long)getKeyValueAt(rowId,0)).longValue();
                try
                { POSProduct.deletePOSProduct(productID); }
                catch (Exception ex)
                { throw ex; }
                lastRecordSetRow--;
                numCurrentSetRows--;
                numRecords--;
            }
            }
            catch (Exception e)
            { throw e; }

            // Delete the POS Product & Key row
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            fireTableRowsDeleted(rowId,rowId);
        }

        /**
         *	Check the database row to see if it still exists.
         */
        private boolean checkDBRow(int rowId)
                throws Exception
        {
            // Stays false when the key is null, meaning the row was added to the table without a
            // product ID.
            boolean DBrecord = false;

            // Check to see if the row has been saved to the database
            if ( getKeyValueAt(rowId,0) != null )
            { long productID = ((Long)getKeyValueAt(rowId,0)).longValue();
                // Check for the POS Product in the database
                try
                {
                    String query =
                        " select 0" +
                        " from   tblPOSProduct" +
                        " where  ID = " + productID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if ( resultSet.next() )
                    { // The POS Product was found
                        DBrecord = true; }
                    resultSet.close();
                }
                catch (SQLException ex)
                { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
                                      "] Database error code:" + ex.getErrorCode()); }
            }
            return (DBrecord);
        }

        /**
         *	Access Methods.
         */

        public int getFirstRecordSetRow()
        { return (firstRecordSetRow); }

        public int getLastRecordSetRow()
        { return (lastRecordSetRow); }

        public int getNumCurrentSetRows()
        { return (numCurrentSetRows); }

        /**
         * Returns the total from countQuery, not the page size; the record label shows it as the
         * "of" figure.
         */
        public int getNumRecordSetRows()
        { return (numRecords); }

        public boolean getEndOfRecords()
        { return (endOfRecords); }

        public int getColumnCount()
        { return columnNames.length; }

        public int getRowCount()
        { return rows.size(); }

        public String getColumnName(int column)
        {
            if (columnNames[column] != null)
            { return (columnNames[column]); }
            else
            { return (""); }
        }

        public Class getColumnClass(int column)
        {
            if ( column == 0 )
            { return (String.class); }
            if ( column == 1 )
            { return (String.class); }
            if ( column == 2 )
            { return (String.class); }
            if ( column == 3 )
            { return (String.class); }
            if ( column == 4 )
            { return (String.class); }
            return ( Object.class );
        }

        /**
         * Cells are never edited in the table; productSaved writes new values in instead.
         */
        public boolean isCellEditable(int row, int column)
        { return (false); }

        /**
         *	Returns the key value for cell specified by row and column numbers.
         */
        public Object getKeyValueAt(int aRow, int aColumn)
        {
            // Vector.elementAt throws ArrayIndexOutOfBoundsException for a row outside the current
            // page.
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        /**
         *	Returns the value for the cell at columnIndex and rowIndex.
         */
        public Object getValueAt(int aRow, int aColumn)
        {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        /**
         *	Set the key value for cell specified by row and column numbers.
         */
        public void setKeyValueAt(Object obj, int row, int column)
        {
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(obj,column);
        }

        /**
         *	Set the value for cell specified by row and column numbers.
         */
        public void setValueAt(Object obj, int row, int column)
        {
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(obj,column);
            // Only data cells fire an update; setKeyValueAt fires nothing since keys are not
            // displayed.
            fireTableCellUpdated(row,column);
        }
    }
}
