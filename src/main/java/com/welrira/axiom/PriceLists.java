package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.MyDefaultCellRenderer;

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

/**
 * Price lists screen: the price lists (code, currency, restriction type), filtered by a code
 * that the code contains, opened and added through PriceListDetails and deleted with
 * PriceList.deletePriceList.
 */
class PriceLists extends JPanel implements  KeyListener
{
    private PriceListsModel         priceListsModel          = new PriceListsModel();
    private JTable                   priceListsTable          = new JTable(priceListsModel);
    private JScrollPane              priceListsTableScrollPane= new JScrollPane(priceListsTable);

    private JButton                  navigateBack;
    private JButton                  navigateForward;
    private JLabel                   navigateLabel             = new JLabel();

    /**
     * Filter: the price lists whose code contains this text; blank lists them all.
     */
    private TextField                codeFilter                = new TextField(15);
    /**
     * Model index of the sort column, 0 to 2, matching the order by choices in executeQuery;
     * starts on Code.
     */
    private int                      sortColumn                = 0;
    private String                   sortDirection             = "asc";


    /**
     * selectedRow is the lowest selected index after the latest selection change and
     * previousSelectedRow the one before it. selectedRow becomes -1 when the selection is cleared.
     */
    private int                      selectedRow               = 0;
    private int                      previousSelectedRow       = 0;

    /**
     *	Initialize the Price Lists Table Panel.
     */
    PriceLists()
    {
        // Create the panels
        JPanel filterPanel = setupFilterPanel();
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();

        // Set the layout of the main panel
        setLayout( new BorderLayout(0,10) );
        add( filterPanel, BorderLayout.NORTH );
        add( priceListsTableScrollPane, BorderLayout.CENTER );
        add( navigationPanel, BorderLayout.SOUTH );

        setBorder( new EmptyBorder( 10,5,5,5 ) );
    }

    /**
     *	Setup the filter panel containing the code filter.
     *
     *  @return	The filter panel.
     */
    private JPanel setupFilterPanel()
    {
        codeFilter.setToolTipText("Show the price lists whose code contains this text");
        // Enter in the filter runs the search, as the find button does.
        codeFilter.addKeyListener(this);

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(new JLabel("Code:"));
        filterPanel.add(codeFilter);
        return (filterPanel);
    }

    /**
     *	Setup the results table.
     */
    private void resultsTable()
    {
        // Setup the Price Lists table
        priceListsTable.setPreferredScrollableViewportSize(new Dimension(900,480));
        priceListsTableScrollPane.setPreferredSize(new Dimension(910,500));

        // Setup table column widths
        setColumnSizes();
        setColumnCells();

        // Set table format
        priceListsTable.setShowHorizontalLines(false);

        // Add header listener
        JTableHeader th = priceListsTable.getTableHeader();
        th.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel columnModel = priceListsTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                // Converted to the model index so sorting follows the field, not its position,
                // after columns have been dragged.
                int column = priceListsTable.convertColumnIndexToModel(viewColumn);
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
                    priceListSearch();
                }
            }
        });

        //Create the table selection listener
        priceListsTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                previousSelectedRow = selectedRow;
                // This is -1 when the selection is empty; priceListDetails treats a negative row as
                // row 0.
                selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
            }
        });

        //Add a listener for the mouse
        priceListsTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if ( e.getClickCount() == 2 )
                {
                    try
                    {
                        priceListsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The first click of the double click has already selected the row, so
                        // selectedRow is the row clicked.
                        priceListDetails(selectedRow);
                        priceListsTable.setCursor(Cursor.getDefaultCursor());
                    }
                    catch (Exception ex)
                    { priceListsTable.setCursor(Cursor.getDefaultCursor());
                      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
                }
            }
        });

        //Add a listener for key presses
        priceListsTable.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent ke)
            {
                if ( ke.getKeyChar() == '\n' )
                {
                    try
                    {
                        priceListsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // JTable's own Enter action moves the selection to the next row before
                        // keyTyped arrives. previousSelectedRow therefore holds the row that was
                        // highlighted when Enter was pressed.
                        priceListDetails(previousSelectedRow);
                        priceListsTable.setCursor(Cursor.getDefaultCursor());
                    }
                    catch (Exception ex)
                    { priceListsTable.setCursor(Cursor.getDefaultCursor());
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
            priceListsModel.previousRecordSet();
            navigateBack.setCursor(Cursor.getDefaultCursor());
            // Reapplied because the page reload rebuilt the columns. Row 0 is reselected since the
            // reload cleared the selection. Back stays enabled unless the page starts at row 1,
            // and forward until a load reaches the end.
            setColumnSizes();
            setColumnCells();
            priceListsTable.addRowSelectionInterval(0,0);
            priceListsTable.requestFocus();
            if ( priceListsModel.getFirstRecordSetRow() == 1 )
            { navigateBack.setEnabled(false); }
            else
            { navigateBack.setEnabled(true); }
            if ( priceListsModel.getEndOfRecords() )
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
            priceListsModel.nextRecordSet();
            navigateForward.setCursor(Cursor.getDefaultCursor());
            // As for the back button: the reload rebuilt the columns and cleared the selection.
            setColumnSizes();
            setColumnCells();
            priceListsTable.addRowSelectionInterval(0,0);
            priceListsTable.requestFocus();
            if ( priceListsModel.getFirstRecordSetRow() == 1 )
            { navigateBack.setEnabled(false); }
            else
            { navigateBack.setEnabled(true); }
            if ( priceListsModel.getEndOfRecords() )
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
        // Indexes are view positions. Under JTable's default auto-resize the preferred widths act
        // as relative weights.
        column = priceListsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(300);
        column = priceListsTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(300);
        column = priceListsTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(200);
    }

    /**
     *	Set the table column cells.
     */
    private void setColumnCells()
    {
        TableCellRenderer headerRenderer = priceListsTable.getTableHeader().getDefaultRenderer();
        // The header renderer is shared by all columns. The instanceof check skips look and feels
        // whose header renderer is another class.
        if (headerRenderer instanceof DefaultTableCellRenderer)
        { ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Price Lists");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER); }
        MyDefaultCellRenderer renderer;
        // Each column needs its own renderer, since each carries its own tooltip and alignment.
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Price list code");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        priceListsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Currency");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        priceListsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Restriction type");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        priceListsTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
    }

    /**
     *	Scroll to row.
     */
    private void scrollRowToVisible(int row)
    {
        JViewport viewport = priceListsTableScrollPane.getViewport();
        Rectangle rect = priceListsTable.getCellRect(row, 0, true);
        // Puts the row's top edge at the top of the viewport, not merely somewhere in view.
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    /**
     *	View price list details.
     *
     *  @param	An Integer containing the row ID of the price list.
     */
    public void priceListDetails(Integer rowID) throws Exception
    {
        priceListDetails(rowID.intValue());
    }

    /**
     *	View price list details.
     *
     *  @param	An int containing the row ID of the price list.
     */
    public void priceListDetails(int rowID) throws Exception
    {
        // A negative index comes from an empty selection and is mapped to the first row. If the
        // page itself is empty, the key lookup throws instead.
        if (rowID < 0) { rowID = 0; }

        int priceListID = ((Integer)priceListsModel.getKeyValueAt(rowID,0)).intValue();
        boolean enablePrevious = true;
        boolean enableNext = true;

        // Row indexes refer to the current page only, since the model holds one page at a time.
        // Previous and next in the details view stop at the page's first and last rows.
        if (rowID == 0)
        { enablePrevious = false; }

        if (rowID == priceListsModel.getRowCount() - 1)
        { enableNext = false; }

        // Find the price list in the PriceListDetails class
        try
        {
            PriceListDetails priceListDetails = new PriceListDetails(this);
            priceListDetails.find(rowID, priceListID, enablePrevious, enableNext);
        }
        catch (Exception e)
        { throw e; }
    }

    /**
     *	Add a price list to the table.
     *
     *  @param	priceListID		Integer containing the price list ID
     *  @param	code			String containing the price list code
     *  @param	currency		String containing the currency name
     *  @param	restrictionType	String containing the restriction type
     *  @return					Integer containing the row ID of the price list
     */
    public Integer priceListAdded(Integer priceListID, String code, String currency, String restrictionType) throws Exception
    { int rowId = 0;

        // A new row goes just below the selected row, or at the top when nothing is selected.
        if (priceListsTable.getSelectedRowCount() > 0)
        {
            rowId = priceListsTable.getSelectedRow();
            rowId++;
        }

        // Add the price list details to the table
        priceListsModel.addRow(rowId);
        setColumnSizes();
        setColumnCells();
        priceListsModel.setKeyValueAt(priceListID, rowId, 0);
        priceListsModel.setValueAt(code, rowId, 0);
        priceListsModel.setValueAt(currency, rowId, 1);
        priceListsModel.setValueAt(restrictionType, rowId, 2);
        priceListsTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        navigateLabel.setVisible(true);
        save();

        return (new Integer(rowId));
    }

    /**
     *	Save a price list's details.
     *
     *  @param	rowId			Integer containing the row number of the price list.
     *  @param	priceListID		Integer containing the price list ID
     *  @param	code			String containing the price list code
     *  @param	currency		String containing the currency name
     *  @param	restrictionType	String containing the restriction type
     */
    public void priceListSaved(Integer rowId, Integer priceListID, String code, String currency, String restrictionType) throws Exception
    {
        priceListsModel.setValueAt(code, rowId.intValue(), 0);
        priceListsModel.setValueAt(currency, rowId.intValue(), 1);
        priceListsModel.setValueAt(restrictionType, rowId.intValue(), 2);

        save();
    }

    /**
     *	Find the previous price list in the table, update the navigation buttons.
     *
     *  @param	details			The PriceListDetails class
     *  @param	rowIdParam		Integer containing the row number of the price list.
     */
    public void previousRecord(PriceListDetails details, Integer rowIdParam) throws Exception
    {
        // Moves one row up within the current page. Row 0 has no previous row, so the details get
        // enablePrevious false there.
        int rowId = rowIdParam.intValue() - 1;

        // Clear the previously selected row
        priceListsTable.clearSelection();
        // The selection is cleared first so only the row now shown stays highlighted.
        priceListsTable.addRowSelectionInterval(rowId, rowId);

        int priceListID = ((Integer)priceListsModel.getKeyValueAt(rowId,0)).intValue();
        boolean enablePrevious = true;

        if (rowId == 0)
        { enablePrevious = false; }

        // Find the price list
        details.find(rowId, priceListID, enablePrevious, true);
    }

    /**
     *	Find the next price list in the table, update the navigation buttons.
     *
     *  @param	details			The PriceListDetails class
     *  @param	rowIdParam		Integer containing the row number of the price list.
     */
    public void nextRecord(PriceListDetails details, Integer rowIdParam) throws Exception
    {
        // Moves one row down within the current page. The last row of the page gets enableNext
        // false.
        int rowId = rowIdParam.intValue() + 1;

        // Clear the previously selected row
        priceListsTable.clearSelection();
        priceListsTable.addRowSelectionInterval(rowId, rowId);

        int priceListID = ((Integer)priceListsModel.getKeyValueAt(rowId,0)).intValue();
        boolean enableNext = true;

        if (rowId == priceListsModel.getRowCount() - 1)
        { enableNext = false; }

        // Find the price list
        details.find(rowId, priceListID, true, enableNext);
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
            // Enter runs the search with the filter.
            Params.navigation.actionFind();
        }
    }

    /**
     *	The screen has been opened so list the price lists.
     */
    public void init()
    {
        codeFilter.setText("");
        priceListSearch();
    }

    /**
     *	Clear the code filter.
     */
    public void clearFilter()
    {
        codeFilter.setText("");
        codeFilter.requestFocus();
    }

    /**
     *	Clear the table and wait for the user to perform another
     * 	function.
     */
    public void clear()
    {
        priceListsModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    /**
     * 	Find button pressed: list the price lists that satisfy the filter.
     */
    public void find()
    {
        priceListSearch();
    }

    /**
     * 	Run a search against the data.
     */
    public void priceListSearch()
    {
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        priceListsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        { priceListsModel.executeQuery(); }
        catch (Exception e)
        { JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
        // The model signals every reload with a null change event, which JTable treats as a
        // structure change: it rebuilds the columns from the model and clears the selection.
        // Widths and renderers are therefore set again after every reload, and row 0 is reselected
        // below.
        setColumnSizes();
        setColumnCells();
        // An empty result hides the paging controls and reports it in the status bar.
        if ( priceListsModel.getRowCount() < 1 )
        { priceListsModel.clear();
            priceListsModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            Params.navigation.setStatus("No matching entries found");
        }
        else
        { priceListsTable.addRowSelectionInterval(0,0);
            priceListsTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // A new search always starts on the first page, so back is disabled.
            navigateBack.setEnabled(false);
            if ( !priceListsModel.getEndOfRecords() )
            { navigateForward.setEnabled(true); }
            else
            { navigateForward.setEnabled(false); }
        }
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        priceListsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * 	Create a new price list. The price list details pop
     * 	up to allow the user to create the price list.
     */
    public void add()
    {
        // If the table is being edited save the details
        // and wait.
        if (priceListsTable.isEditing() &&
            priceListsTable.getCellEditor() instanceof DefaultCellEditor)
        { ((DefaultCellEditor) priceListsTable.getCellEditor()).stopCellEditing(); }
        // Open the price list details to add a new price list.
        PriceListDetails priceListDetails = new PriceListDetails(this);
        priceListDetails.add();
    }

    /**
     * 	Save the entry. Nothing is saved from this panel.
     */
    public void save()
            throws Exception
    {
    }

    /**
     * 	Delete button pressed, remove the price list from the database.
     */
    public void delete()
            throws Exception
    {
        // If the table is being edited save the details
        // and wait.
        if (priceListsTable.isEditing() &&
            priceListsTable.getCellEditor() instanceof DefaultCellEditor)
        { ((DefaultCellEditor) priceListsTable.getCellEditor()).stopCellEditing(); }

        // Delete the currently selected row
        int rowId = 0;
        if (priceListsTable.getSelectedRowCount() > 0)
        { rowId = priceListsTable.getSelectedRow();
            // Delete all selected rows from the bottom up
            int selectRows[] = priceListsTable.getSelectedRows();
            // Indexes come from the array and count read before the loop, because the loop resets
            // the selection. Deleting from the highest index down keeps the rest valid. With rows
            // 2 and 5 selected, removing 2 first would shift 5 to 4.
            for (int i = (priceListsTable.getSelectedRowCount() - 1); i >= 0; i--)
            { rowId = selectRows[i];
                // A database error propagates at once; rows removed earlier in the loop stay
                // removed.
                try
                { priceListsModel.deleteRow(rowId); }
                catch (Exception e)
                { throw e; }
                // After each removal the row above the deleted one, or row 0, is selected, so one
                // row stays selected while any remain.
                if (priceListsModel.getRowCount() > 0)
                { priceListsTable.clearSelection();
                    if ( rowId == 0 )
                    { priceListsTable.addRowSelectionInterval(0,0); }
                    else
                    { priceListsTable.addRowSelectionInterval(rowId-1,rowId-1); }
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
    class PriceListsModel extends AbstractTableModel
    {
        String query;
        String countQuery;
        String filter = "";
        PreparedStatement statement;
        ResultSet resultSet;
        String[] columnNames =
        {
             "Code",
             "Currency",
             "Restriction Type",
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

        public PriceListsModel()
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
                " select tblPriceList.ID," +
                "        tblPriceList.Code," +
                "        tblCurrency.Name," +
                "        tblPriceList.RestrictionType" +
                " from   tblPriceList left join tblCurrency" +
                             " on tblCurrency.ID = tblPriceList.CurrencyID";
            countQuery =
                " select count(*)" +
                " from   tblPriceList";

            // The filter text is bound as a parameter by openQuery.
            filter = codeFilter.getText().trim();
            if (!filter.equals(""))
            { query += " where tblPriceList.Code like ?";
                countQuery += " where tblPriceList.Code like ?"; }

            // Add the sort clause
            if (sortColumn == 0)
            { query += " order by tblPriceList.Code " + sortDirection; }
            if (sortColumn == 1)
            { query += " order by tblCurrency.Name " + sortDirection; }
            if (sortColumn == 2)
            { query += " order by tblPriceList.RestrictionType " + sortDirection; }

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
         *	Run one of the queries with the filter bound to its parameter. The statement is
         *	closed by the caller once its rows are read.
         */
        private ResultSet openQuery(String sql)
                throws SQLException
        {
            statement = DatabaseManager.prepareStatement("db", sql);
            if (!filter.equals(""))
            { statement.setString(1, "%" + filter + "%"); }
            return (statement.executeQuery());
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
                resultSet = openQuery(countQuery);
                if ( resultSet.next() )
                {
                    numRecords = resultSet.getInt(1);
                }
                statement.close();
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
            { resultSet = openQuery(query); }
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
            statement.close();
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
            { resultSet = openQuery(query); }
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
            statement.close();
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
            // becomes true when next() returns false inside this loop, or when the rows consumed
            // reach the total from countQuery, so a page that ends exactly on the last record
            // sets it too.
            for ( int row = 0; row < numRecordSetRows; row++ )
            {
                // Load the next record
                if ( resultSet.next() )
                {
                    int ID = resultSet.getInt(1);
                    String code = resultSet.getString(2);
                    String currencyName = resultSet.getString(3);
                    int restrictionType = resultSet.getInt(4);

                    // Values are trimmed; a null column from an unmatched left join stays null.
                    if ( code != null ) code = code.trim();
                    if ( currencyName != null ) currencyName = currencyName.trim();

                    // The stored restriction type is the position in PriceList.restrictionTypes.
                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(code);
                    newRow.addElement(currencyName);
                    if ( restrictionType >= 0 && restrictionType < PriceList.restrictionTypes.length )
                    { newRow.addElement(PriceList.restrictionTypes[restrictionType]); }
                    else
                    { newRow.addElement(""); }
                    rows.addElement(newRow);

                    // keys runs parallel to rows: the price list ID for row i is element 0 of
                    // keys[i]. Every insert and removal must touch both vectors at the same index.
                    Vector<Object> newKey = new Vector<Object>();
                    newKey.addElement(new Integer(ID));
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
            if ( lastRecordSetRow >= numRecords )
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
         *	This adds a new price list row to the table.
         */
        public void addRow(int rowId)
        {
            // Create the price list row
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);	// price list code
            newRow.addElement(null);
            newRow.addElement(null);
            rows.insertElementAt(newRow, rowId);

            // Create the price list Key row
            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(null);	// price list id
            keys.insertElementAt(newKey, rowId);

            // Update the table
            try
            { fireTableChanged(null); } // null = notify all listeners
            catch (Exception e) {}
        }

        /**
         * Removes a row from the current page, deleting the price list from the database first when
         * checkDBRow finds it there. Rows with a null key, or whose price list no longer exists, are
         * only removed from the table. A row-deleted event is fired rather than a null change, so
         * column widths and renderers are kept.
         */
        public void deleteRow(int rowId)
                throws Exception
        {
            // Check to see if the price list exists in the database.
            try
            { if ( checkDBRow(rowId) )
            { // Delete the row
                int priceListID = ((Integer)getKeyValueAt(rowId,0)).intValue();
                try
                { PriceList.deletePriceList(priceListID); }
                catch (Exception ex)
                { throw ex; }
                lastRecordSetRow--;
                numCurrentSetRows--;
                numRecords--;
            }
            }
            catch (Exception e)
            { throw e; }

            // Delete the price list & Key row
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
            // price list ID.
            boolean DBrecord = false;

            // Check to see if the row has been saved to the database
            if ( getKeyValueAt(rowId,0) != null )
            { int priceListID = ((Integer)getKeyValueAt(rowId,0)).intValue();
                // Check for the price list in the database
                try
                {
                    PreparedStatement checkStatement = DatabaseManager.prepareStatement("db",
                        " select 0 from tblPriceList where ID = ?");
                    checkStatement.setInt(1, priceListID);
                    resultSet = checkStatement.executeQuery();
                    if ( resultSet.next() )
                    { // The price list was found
                        DBrecord = true; }
                    checkStatement.close();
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
            return ( Object.class );
        }

        /**
         * Cells are never edited in the table; priceListSaved writes new values in instead.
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
