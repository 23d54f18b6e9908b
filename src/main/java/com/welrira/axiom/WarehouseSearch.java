/*
 * Builds a Swing search form for warehouses and turns what the user fills in into an SQL where
 * clause over tblWarehouse. The constructor lays out a title row holding a name combo and a
 * reserve-account dropdown, plus two tabs of criteria fields. loadDropdowns fills the name combo
 * from tblWarehouse through two parallel vectors of IDs and names. getWhereClause reads every
 * control and joins each criterion it finds with " and", mapping the chosen name back to its ID
 * through those vectors. init must run before searching: it loads the names, then clears every
 * field.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class WarehouseSearch extends JPanel
{
    /**
     * Choices for the yes/no dropdowns; the empty entry at index 0 means no filter in
     * getWhereClause.
     */
    final public static String[] booleanValues = {"", "Yes","No"};
    /**
     * Index of "Yes" in booleanValues; getWhereClause turns this index into 'T'.
     */
    final public static int booleanValue_YES = 1;
    /**
     * Index of "No" in booleanValues; getWhereClause turns this index into 'F'.
     */
    final public static int booleanValue_NO = 2;
    final public static String booleanValue_YES_VAL = "Yes";
    final public static String booleanValue_NO_VAL = "No";
    final public static String matchingValues[] = {"Starts with","Contains","Ends with"};
    /**
     * Positions of the entries in matchingValues, in the same order as that array.
     */
    final public static int matchingValue_STARTS_WITH = 0;
    final public static int matchingValue_CONTAINS = 1;
    final public static int matchingValue_ENDS_WITH = 2;

    private Object parent;	
    /**
     * Owner window for the error dialog shown by loadDropdowns.
     */
    private JFrame parentFrame ;								
    /**
     * Starts with an empty list; getWarehouses supplies the warehouse names later.
     */
    private AutoCompleteComboBox warehouseName = new AutoCompleteComboBox(new Vector());
    private JComboBox reserveAccount = new JComboBox(booleanValues);
    private TextField warehouseAddress = new TextField(20);
    private TextField warehousePostcode = new TextField(8);
    private TextField warehousePhoneNumber = new TextField(14);	
    private TextField warehouseFaxNumber = new TextField(14);	
    private TextField warehouseEmailAddress = new TextField(20);	
    
    private TextField warehouseNumber = new TextField(15);
    private TextField exciseNumber = new TextField(15);
    private TextField vatNumber = new TextField(15);
    private JComboBox palletServiceAvailable = new JComboBox(booleanValues);
    private JComboBox transmitOrdersToEDI = new JComboBox(booleanValues);

    /**
     * Parallel to warehouseNames: the ID at position i belongs to the name at position i.
     * getWarehouses puts ID 0 with an empty name at position 0.
     */
    private Vector<Integer> warehouseIDs = new Vector<Integer>();
    /**
     * Names in the same order as warehouseIDs, sorted by name after the blank first entry; lookups
     * in either direction use the shared index.
     */
    private Vector<String> warehouseNames = new Vector<String>();	
    
    /**
     * Only builds the layout; no database query runs here, so the name list stays empty until init
     * or loadDropdowns is called.
     */
    WarehouseSearch(Object parent,JFrame parentFrame)
    {
        this.parent = parent;
        this.parentFrame = parentFrame;
        setupPanel();
    }

    private void setupPanel()
    {
        // ----------- Title panel ---------------- //								
        warehouseName.setEditable(true);
        warehouseName.setBackground(Color.white );
        warehouseName.setStrict(true);	
        // Keeps the dropdown's natural width but fixes its height at 20 pixels to match the name
        // combo.
        reserveAccount .setPreferredSize(new Dimension((int)reserveAccount .getPreferredSize().getWidth(),20) );
        
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        // The runs of spaces in the second label push "Reserve account:" over towards the
        // reserve-account dropdown in the row below, because row0Panel uses a zero-gap FlowLayout.
        // The Mac look and feel renders the combo at a different width, so it gets its own
        // padding.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
           row0Panel.add(new JLabel(" Name:"));
           row0Panel.add(new JLabel("                                                                         Reserve account:"));
        }
        else{
           row0Panel.add(new JLabel("Name:"));
           row0Panel.add(new JLabel("                                                                                                Reserve account:"));
        } 
        row0Panel.setBorder(new EmptyBorder(0,5,0,5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
        row1Panel.add(warehouseName);
        // A blank label used as a horizontal spacer between the two combos.
        row1Panel.add(new JLabel("     "));        
        row1Panel.add(reserveAccount );

        // Stacks the label row above the control row with a 2-pixel gap.
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);

        JPanel titlePanel = new JPanel();								
        // A left-aligned FlowLayout keeps the title box at its preferred size instead of
        // stretching it across the panel.
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        titlePanel.add(titleBox1);

        // ---------- Tabbed panel contained on Details panel --------------- //						 

        JPanel detailsPanel = new JPanel();				
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel,"North");

        JTabbedPane customerPane = new JTabbedPane();

        // Tab order is fixed here: criteria codes and flags first, then address and contact
        // fields.
        customerPane.add("Details",setupWarehouseDetailsPanel());	
        customerPane.add("Address & Contacts",setupDetailsPanel());	

        // The 10-pixel vertical gap separates the title area in North from the tabs in Center.
        setLayout(new BorderLayout(0,10));

        add(detailsPanel,"North");
        add(customerPane,"Center");

        setBorder(new EmptyBorder(5,5,5,5) );					
    }


    //Details tab
    private JPanel setupWarehouseDetailsPanel()
    {
        // The yes/no dropdowns on this tab get the same fixed 20-pixel height as reserveAccount.
        palletServiceAvailable.setPreferredSize(new Dimension((int)palletServiceAvailable .getPreferredSize().getWidth(),20) );
        transmitOrdersToEDI .setPreferredSize(new Dimension((int)transmitOrdersToEDI .getPreferredSize().getWidth(),20) );
        
        // Each field sits in its own zero-gap, left-aligned FlowLayout panel, so the GridLayout
        // cell cannot stretch it to the cell width.
        JPanel warehouseNumberPanel = new JPanel();
        warehouseNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehouseNumberPanel.add(warehouseNumber );
        JPanel exciseNumberPanel = new JPanel();
        exciseNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        exciseNumberPanel.add(exciseNumber );        
        JPanel vatNumberPanel = new JPanel();
        vatNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        vatNumberPanel.add(vatNumber );
        JPanel palletServiceAvailablePanel = new JPanel();
        palletServiceAvailablePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        palletServiceAvailablePanel.add(palletServiceAvailable );
        JPanel transmitOrdersToEDIPanel = new JPanel();
        transmitOrdersToEDIPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        transmitOrdersToEDIPanel.add(transmitOrdersToEDI );
        
        JPanel labelsPanel = new JPanel();
        // Labels and fields live in two separate grids, and label i is paired with field panel i
        // only by row position. Both grids must keep the same row count and order. The vertical
        // gaps (10 against 0 on Mac, 7 against 3 elsewhere) are set so that each label lines up
        // with its taller field row.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            labelsPanel.setLayout(new GridLayout(5,0,0,10));
        }
        else
        {
            labelsPanel.setLayout(new GridLayout(5,0,0,7));
        }

        labelsPanel.add(new JLabel("Warehouse number: "));
        labelsPanel.add(new JLabel("Excise number: "));
        labelsPanel.add(new JLabel("VAT number: "));
        labelsPanel.add(new JLabel("Pallet service available: "));
        labelsPanel.add(new JLabel("Transmit orders to EDI: "));
        JPanel fieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            fieldsPanel.setLayout(new GridLayout(5,0,0,0));
        }
        else
        {
            fieldsPanel.setLayout(new GridLayout(5,0,0,3));
        }
        
        fieldsPanel.add(warehouseNumberPanel);
        fieldsPanel.add(exciseNumberPanel);
        fieldsPanel.add(vatNumberPanel);
        fieldsPanel.add(palletServiceAvailablePanel);
        fieldsPanel.add(transmitOrdersToEDIPanel);
        
        JPanel leftTopPanel = new JPanel();
        leftTopPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        leftTopPanel.add(labelsPanel);
        leftTopPanel.add(fieldsPanel);

        // Putting the grid in North keeps it at its preferred height rather than letting it fill
        // the tab.
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0,0));	
        leftPanel.add(leftTopPanel,"North");

        JPanel detailsPanel = new JPanel();				
        detailsPanel.setLayout(new BorderLayout(10,0));
        // Placing the content in West keeps it at its preferred width, flush left.
        detailsPanel.add(leftPanel,"West");
        detailsPanel.setBorder(new EmptyBorder(5,5,5,5) );			
        return detailsPanel;
    }    
    // Address tab
    private JPanel setupDetailsPanel()
    {			
        // Same wrapping as the Details tab: each field gets its own FlowLayout panel so the grid
        // does not stretch it.
        JPanel warehouseAddressPanel = new JPanel();
        warehouseAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehouseAddressPanel.add(warehouseAddress);
        JPanel warehousePostcodePanel = new JPanel();
        warehousePostcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehousePostcodePanel.add(warehousePostcode);
        JPanel warehousePhoneNumberPanel = new JPanel();
        warehousePhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehousePhoneNumberPanel.add(warehousePhoneNumber);

        JPanel warehouseFaxNumberPanel = new JPanel();
        warehouseFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehouseFaxNumberPanel.add(warehouseFaxNumber);

        JPanel warehouseEmailAddressPanel = new JPanel();
        warehouseEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehouseEmailAddressPanel.add(warehouseEmailAddress);

        JPanel warehouseAddressLabelsPanel = new JPanel();
        // Two rows, for address and postcode, using the same per-look-and-feel gap pairing as the
        // Details tab so each label stays level with its field.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            warehouseAddressLabelsPanel.setLayout(new GridLayout(2,0,0,10));
        }
        else
        {
            warehouseAddressLabelsPanel.setLayout(new GridLayout(2,0,0,7));
        }

        warehouseAddressLabelsPanel.add(new JLabel("Address: "));
        warehouseAddressLabelsPanel.add(new JLabel("Postcode: "));

        JPanel warehouseAddressFieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            warehouseAddressFieldsPanel.setLayout(new GridLayout(2,0,0,0));
        }
        else
        {
            warehouseAddressFieldsPanel.setLayout(new GridLayout(2,0,0,3));
        }

        warehouseAddressFieldsPanel.add(warehouseAddressPanel);
        warehouseAddressFieldsPanel.add(warehousePostcodePanel);

        JPanel warehouseAddressDetailsPanel = new JPanel();
        warehouseAddressDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehouseAddressDetailsPanel.add(warehouseAddressLabelsPanel);
        warehouseAddressDetailsPanel.add(warehouseAddressFieldsPanel);

        // The title's colour and font come from Params, so the Address and Contact group boxes
        // match the rest of the application.
        TitledBorder addTitleBorder = new TitledBorder(" Address ");
        addTitleBorder.setTitleColor(Params.titleColour);
        addTitleBorder.setTitleFont(Params.titleFont);
        warehouseAddressDetailsPanel.setBorder(new CompoundBorder(addTitleBorder,new EmptyBorder(5,5,5,5)));

        JPanel warehouseLabelsPanel = new JPanel();
        // Three rows, for telephone, fax and email, pairing with warehouseFieldsPanel by position.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            warehouseLabelsPanel.setLayout(new GridLayout(3,0,0,10));
        }
        else
        {
            warehouseLabelsPanel.setLayout(new GridLayout(3,0,0,7));
        }

        warehouseLabelsPanel.add(new JLabel("Telephone:     "));
        warehouseLabelsPanel.add(new JLabel("Fax: "));
        warehouseLabelsPanel.add(new JLabel("Email: "));

        JPanel warehouseFieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            warehouseFieldsPanel.setLayout(new GridLayout(3,0,0,0));
        }
        else
        {
            warehouseFieldsPanel.setLayout(new GridLayout(3,0,0,3));
        }

        warehouseFieldsPanel.add(warehousePhoneNumberPanel);
        warehouseFieldsPanel.add(warehouseFaxNumberPanel);
        warehouseFieldsPanel.add(warehouseEmailAddressPanel);

        JPanel warehousePanel = new JPanel();
        warehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        warehousePanel.add(warehouseLabelsPanel);
        warehousePanel.add(warehouseFieldsPanel);

        TitledBorder warehouseTitleBorder = new TitledBorder(" Contact ");
        warehouseTitleBorder.setTitleColor(Params.titleColour);
        warehouseTitleBorder.setTitleFont(Params.titleFont);
        warehousePanel.setBorder(new CompoundBorder(warehouseTitleBorder,new EmptyBorder(5,5,5,5)));

        // The 10-pixel strut separates the Address group from the Contact group.
        Box warehouseAddressBox = Box.createVerticalBox();
        warehouseAddressBox.add(warehouseAddressDetailsPanel);
        warehouseAddressBox.add(Box.createVerticalStrut(10));
        warehouseAddressBox.add(warehousePanel);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0,0));
        leftPanel.add(warehouseAddressBox,"North");
        leftPanel.setBorder(new EmptyBorder(0,0,0,5));
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(0,0));
        detailsPanel.add(leftPanel,"West");
        // The empty Center panel takes up any extra width, so the groups in West keep their
        // preferred width.
        detailsPanel.add(new JPanel(),"Center");
        detailsPanel.setBorder(new EmptyBorder(5,5,5,0));
        return detailsPanel;
    }
    
    /**
     * Looks the ID up in warehouseIDs and returns the name at the same position, or null when the
     * ID is absent. For example, with IDs [0, 7, 12] and names ["", "North", "South"], asking for
     * 12 finds index 2 and returns "South".
     */
    private String getWarehouseName(int warehouseID)
    {
        String warehouseName = null;
        int index = warehouseIDs.indexOf(new Integer(warehouseID));

        if (index >= 0)
        {
            warehouseName = warehouseNames.elementAt(index);
        }           
        return warehouseName;
    }    

    /**
     * The reverse lookup of getWarehouseName. It returns 0 when the name is not in the list, and
     * also for the blank name at position 0. With duplicate names, indexOf finds the first match,
     * so the first ID wins. For example, "North" in the lists above gives index 1 and returns 7.
     */
    private int getWarehouseID(String warehouseName)
    {
        Integer warehouseID = new Integer(0);
        int index = warehouseNames.indexOf(warehouseName);

        if (index >= 0)
        {
            warehouseID = warehouseIDs.elementAt(index);
        }             
        return warehouseID.intValue();
    }    

    /**
     * Rebuilds both vectors from the database on every call. The blank entry is seeded first so
     * that position 0 stays the "no warehouse" choice.
     */
    private void getWarehouses() throws Exception
    {
        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();
        warehouseIDs.addElement(new Integer(0));
        warehouseNames.addElement("");	

        // The tab characters are only whitespace inside the SQL. Ordering by Name keeps the
        // dropdown alphabetical after the blank entry.
        String query = " select ID," + "\t Name from\t tblWarehouse order by Name";
    	
        try
        {
    		ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            int warehouseID = 0;
            String warehouseName = null;

            while(resultSet.next())
            {
		    	warehouseID = resultSet.getInt(1);
		    	warehouseName = resultSet.getString(2);
                
                // A null Name is stored as null; only non-null names are trimmed, so a name with
                // trailing spaces in the table matches the trimmed text shown in the combo.
                if (warehouseName != null)
                {
                    warehouseName = warehouseName.trim();
                }                    
                   
		    	warehouseIDs.addElement(new Integer(warehouseID));
                warehouseNames.addElement(warehouseName);
		    }
		    resultSet.close();
        } 	
        catch(SQLException ex)
        {
            // Wraps the SQLException in a plain Exception whose message carries the SQL state and
            // the vendor error code, which loadDropdowns shows to the user. Any other exception
            // passes through unchanged.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
        }

        // Saves the current selection before the list is swapped, so a refresh keeps what the user
        // had chosen if that text is still offered.
        String currValue = (String)warehouseName.getSelectedItem();
        warehouseName.setDataList(warehouseNames);
                
        if (currValue != null)
        {
            warehouseName.setSelectedItem(currValue);
        }                
        // Fixes the name combo at 300 by 20 pixels after the new data list is set.
        warehouseName.setPreferredSize(new Dimension(300,20));            
    }	    

    
    /**
     * Any failure from getWarehouses is shown in an error dialog owned by parentFrame instead of
     * being thrown. If the query fails partway, the vectors hold only the rows read so far, and
     * the combo keeps its previous data list.
     */
    public void loadDropdowns()
    {
        try
        {
            getWarehouses();
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    /**
     * The order matters: loading first means the blank entry seeded by getWarehouses is in the
     * list before clear selects index 0.
     */
    public void init()
    {
        loadDropdowns();
       	clear();
       	warehouseName.requestFocus();	    	    
    }
    
    /**
     * Index 0 in each combo is the blank entry, which getWhereClause treats as no filter. Empty
     * text fields are skipped the same way.
     */
    public void clear()
    {
        warehouseName.setSelectedIndex(0);
        reserveAccount .setSelectedIndex(0);
        warehouseAddress.setText("");
        warehousePostcode.setText("");
        warehousePhoneNumber.setText("");
        warehouseFaxNumber.setText("");
        warehouseEmailAddress.setText("");
        warehouseNumber.setText("");
        exciseNumber.setText("");
        vatNumber.setText("");
        palletServiceAvailable.setSelectedIndex(0);
        transmitOrdersToEDI.setSelectedIndex(0);
        warehouseName.requestFocus();
    }

    /**
     * Replaces JPanel's version and registers the listener on each of the twelve input controls
     * rather than on the panel, so keys typed in any field reach it.
     */
    public void addKeyListener(KeyListener KeyListener)
    {
        warehouseName.addKeyListener(KeyListener);
        reserveAccount .addKeyListener(KeyListener);
        warehouseAddress.addKeyListener(KeyListener);
        warehousePostcode.addKeyListener(KeyListener);
        warehousePhoneNumber.addKeyListener(KeyListener);
        warehouseFaxNumber.addKeyListener(KeyListener);
        warehouseEmailAddress.addKeyListener(KeyListener);
        warehouseNumber.addKeyListener(KeyListener);
        exciseNumber.addKeyListener(KeyListener);
        vatNumber.addKeyListener(KeyListener);
        palletServiceAvailable .addKeyListener(KeyListener);
        transmitOrdersToEDI .addKeyListener(KeyListener);
    }    

    /**
     * Sends focus to the name combo instead of the panel itself.
     */
    public void requestFocus()
    {
        warehouseName.requestFocus();
    }    

    /**
     * Returns null when no criterion is set. Otherwise it returns a string that starts with a
     * space and " where", with each criterion joined by " and". Each block starts the clause if it
     * is still null and appends to it otherwise, so the blocks can be reordered freely. For
     * example, choosing "North" (ID 7) with Reserve account "Yes" gives " where tblWarehouse.ID =
     * 7 and tblWarehouse.ReserveAccount = 'T'".
     */
    public String getWhereClause() throws Exception
    {
        String whereClause = null;
        
        // Start with the warehouse exact match requirement

        if (warehouseName.getSelectedIndex() != 0)
        {
            // The name combo is checked by index, not by text, so anything other than the blank
            // first entry adds an ID filter. A name that is not in warehouseNames maps to ID 0.
            if (whereClause == null)
            {
                whereClause = " where tblWarehouse.ID = " + getWarehouseID((String)warehouseName.getSelectedItem());
            }
            else
            {
                whereClause += " and tblWarehouse.ID = " + getWarehouseID((String)warehouseName.getSelectedItem());
            }
        }

        // reserve account
        
        if (reserveAccount .getSelectedIndex() > 0)
        {
        	// Index 1 (booleanValue_YES) maps to 'T' and index 2 (booleanValue_NO) maps to 'F';
        	// index 0 adds nothing.
        	if (reserveAccount .getSelectedIndex() == booleanValue_YES)
        	{
                if (whereClause == null)
                {
                    whereClause = " where tblWarehouse.ReserveAccount = 'T'";
                }
                else
                {
                    whereClause += " and tblWarehouse.ReserveAccount = 'T'";
                }
        	}
            else if (reserveAccount .getSelectedIndex() == booleanValue_NO)
        	{
                if (whereClause == null)
                {
                    whereClause = " where tblWarehouse.ReserveAccount = 'F'";
                }
                else
                {
                    whereClause += " and tblWarehouse.ReserveAccount = 'F'";
                }
        	}
        }
        
        // warehouse number

        if (!warehouseNumber.getText().equals(""))
        {
            // The warehouse, excise and VAT numbers use exact equality, not LIKE. The text is not
            // trimmed, so surrounding spaces become part of the value compared.
            if (whereClause == null)
            {
                // The text goes through StringManager.SQLStringFormat before it is placed between
                // single quotes in the SQL.
                whereClause = " where tblWarehouse.WarehouseNumber = '" + StringManager.SQLStringFormat(warehouseNumber.getText()) + "'";
            }
            else
            {
                whereClause += " and tblWarehouse.WarehouseNumber = '" + StringManager.SQLStringFormat(warehouseNumber.getText()) + "'";
            }
        }

        // excise number

        if (!exciseNumber.getText().equals(""))
        {
            // Same exact-match pattern as the warehouse number, on ExciseNumber.
            if (whereClause == null)
            {
                whereClause = " where tblWarehouse.ExciseNumber = '" + StringManager.SQLStringFormat(exciseNumber.getText()) + "'";
            }
            else
            {
                whereClause += " and tblWarehouse.ExciseNumber = '" + StringManager.SQLStringFormat(exciseNumber.getText()) + "'";
            }
        }

        // vat number

        if (!vatNumber.getText().equals(""))
        {
            // Same exact-match pattern, on VATNumber.
            if (whereClause == null)
            {
                whereClause = " where tblWarehouse.VATNumber = '" + StringManager.SQLStringFormat(vatNumber.getText()) + "'";
            }
            else
            {
                whereClause += " and tblWarehouse.VATNumber = '" + StringManager.SQLStringFormat(vatNumber.getText()) + "'";
            }
        }

        // Pallet service available

        if (palletServiceAvailable.getSelectedIndex() > 0)
        {
        	// Same yes/no mapping as the reserve-account block, on PalletServiceAvailable.
        	if (palletServiceAvailable.getSelectedIndex() == booleanValue_YES)
        	{
                if (whereClause == null)
                {
                    whereClause = " where tblWarehouse.PalletServiceAvailable = 'T'";
                }
                else
                {
                    whereClause += " and tblWarehouse.PalletServiceAvailable = 'T'";
                }
        	}
            else if (palletServiceAvailable.getSelectedIndex() == booleanValue_NO)
        	{
                if (whereClause == null)
                {
                    whereClause = " where tblWarehouse.PalletServiceAvailable = 'F'";
                }
                else
                {
                    whereClause += " and tblWarehouse.PalletServiceAvailable = 'F'";
                }
        	}
        }

    	// Transmit order details to EDI

        if (transmitOrdersToEDI.getSelectedIndex() > 0)
        {
        	// Same yes/no mapping, on TransmitOrdersToEDI.
        	if (transmitOrdersToEDI.getSelectedIndex() == booleanValue_YES)
        	{
                if (whereClause == null)
                {
                    whereClause = " where tblWarehouse.TransmitOrdersToEDI = 'T'";
                }
                else
                {
                    whereClause += " and tblWarehouse.TransmitOrdersToEDI = 'T'";
                }
        	}
            else if (transmitOrdersToEDI.getSelectedIndex() == booleanValue_NO)
        	{
                if (whereClause == null)
                {
                    whereClause = " where tblWarehouse.TransmitOrdersToEDI = 'F'";
                }
                else
                {
                    whereClause += " and tblWarehouse.TransmitOrdersToEDI = 'F'";
                }
        	}
        }
        
        //Address fields on the warehouse

		if (!warehouseAddress.getText().equals(""))
        {
            // The text matches as a substring (wrapped in % on both sides) in any of six address
            // columns. One hit in any column is enough for a warehouse to qualify.
            String address = StringManager.SQLStringFormat(warehouseAddress.getText());
            if (whereClause == null)
            {
                whereClause = " where tblWarehouse.AddressID in (select ID from tblAddress " +
                "where Line1 like '%" + address + "%' or " +
                "Line2 like '%" + address + "%' or " +
                "Line3 like '%" + address + "%' or " +
                "Town like '%" + address + "%' or " +
                "County like '%" + address + "%' or " +
                "Country like '%" + address + "%')";
            }
            else
            {
                whereClause += " and tblWarehouse.AddressID in (select ID from tblAddress " +
                "where Line1 like '%" + address + "%' or " +
                "Line2 like '%" + address + "%' or " +
                "Line3 like '%" + address + "%' or " +
                "Town like '%" + address + "%' or " +
                "County like '%" + address + "%' or " +
                "Country like '%" + address + "%')";
            }
        }

        // A separate subquery on AddressID, joined with " and" to the address filter above. When
        // both fields are filled, the same address row must pass both tests.
        if (!warehousePostcode.getText().equals(""))
        {
            String postcode = StringManager.SQLStringFormat(warehousePostcode.getText());
            if (whereClause == null)
            {
                whereClause = " where tblWarehouse.AddressID in (select ID from tblAddress " +
                "where Postcode like '%" + postcode + "%')";
            }
            else
            {
                whereClause += " and tblWarehouse.AddressID in (select ID from tblAddress " +
                "where Postcode like '%" + postcode + "%')";
            }
        }

        // Matches the warehouse's own Telephone or the Telephone of any contact linked through
        // tblWarehouseContact. The outer parentheses keep the " or " from binding with the
        // surrounding " and " conditions.
        if (!warehousePhoneNumber.getText().equals(""))
        {
            String phoneNumber = StringManager.SQLStringFormat(warehousePhoneNumber.getText());
            if (whereClause == null)
            {
                whereClause = " where (tblWarehouse.Telephone like '%" + phoneNumber + "%' or " +
                "tblWarehouse.ID in " +
                "(select tblWarehouseContact.WarehouseID from tblWarehouseContact, tblContact " +
                "where tblContact.ID = tblWarehouseContact.ContactID " +
                "and tblContact.Telephone like '%" + phoneNumber + "%'))";
            }
            else
            {
                whereClause += " and (tblWarehouse.Telephone like '%" + phoneNumber + "%' or " +
                "tblWarehouse.ID in " +
                "(select tblWarehouseContact.WarehouseID from tblWarehouseContact, tblContact " +
                "where tblContact.ID = tblWarehouseContact.ContactID " +
                "and tblContact.Telephone like '%" + phoneNumber + "%'))";
            }
        }

        // Same two-way match as the telephone filter, on the Fax columns.
        if (!warehouseFaxNumber.getText().equals(""))
        {
            String faxNumber = StringManager.SQLStringFormat(warehouseFaxNumber.getText());
            if (whereClause == null)
            {
                whereClause = " where (tblWarehouse.Fax like '%" + faxNumber + "%' or " +
                "tblWarehouse.ID in " +
                "(select tblWarehouseContact.WarehouseID from tblWarehouseContact, tblContact " +
                "where tblContact.ID = tblWarehouseContact.ContactID " +
                "and tblContact.Fax like '%" + faxNumber + "%'))";
            }
            else
            {
                whereClause += " and (tblWarehouse.Fax like '%" + faxNumber + "%' or " +
                "tblWarehouse.ID in " +
                "(select tblWarehouseContact.WarehouseID from tblWarehouseContact, tblContact " +
                "where tblContact.ID = tblWarehouseContact.ContactID " +
                "and tblContact.Fax like '%" + faxNumber + "%'))";
            }
        }

        // Same two-way match, on the EmailAddress columns of the warehouse and its linked
        // contacts.
        if (!warehouseEmailAddress.getText().equals(""))
        {
            String emailAddress = StringManager.SQLStringFormat(warehouseEmailAddress.getText());
            if (whereClause == null)
            {
                whereClause = " where (tblWarehouse.EmailAddress like '%" + emailAddress + "%' or " +
                "tblWarehouse.ID in " +
                "(select tblWarehouseContact.WarehouseID from tblWarehouseContact, tblContact " +
                "where tblContact.ID = tblWarehouseContact.ContactID " +
                "and tblContact.EmailAddress like '%" + emailAddress + "%'))";
            }
            else
            {
                whereClause += " and (tblWarehouse.EmailAddress like '%" + emailAddress + "%' or " +
                "tblWarehouse.ID in " +
                "(select tblWarehouseContact.WarehouseID from tblWarehouseContact, tblContact " +
                "where tblContact.ID = tblWarehouseContact.ContactID " +
                "and tblContact.EmailAddress like '%" + emailAddress + "%'))";
            }
        }
        
        // The caller appends this clause to its own select statement and must handle a null
        // result, which means no filter.
        return whereClause;
    }    
}
