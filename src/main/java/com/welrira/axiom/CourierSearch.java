/*
 * Builds a search form for couriers, with a strict auto-complete name box plus address, postcode,
 * telephone, fax and email fields, and turns whatever the user has filled in into an SQL where
 * clause over tblCourier. getCouriers fills two parallel vectors, courierIDs and courierNames,
 * from tblCourier, with a blank entry at index 0. The combo box shows those names, and
 * getWhereClause maps the chosen name back to its ID through the vectors. Each non-empty text
 * field adds one substring condition using like '%…%', joined with and. init loads the list before
 * calling clear, so that clear can reset the selection to the blank entry.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextField;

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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A panel holding the search inputs; callers read the result only through getWhereClause.
 */
class CourierSearch
	extends JPanel
{   
	/**
	 * Index 0 of booleanValues is blank, so YES and NO are 1 and 2, matching their positions in
	 * the array.
	 */
	public static final String[] booleanValues =
	{ "", "Yes", "No" };
    public static final int booleanValue_YES = 1,
    booleanValue_NO = 2;
    public static final String booleanValue_YES_VAL = "Yes",
    booleanValue_NO_VAL  = "No";
    /**
     * The matchingValue_* constants are indices into matchingValues; for example, CONTAINS = 1
     * selects "Contains".
     */
    public static final String[] matchingValues =
	{ "Starts with", "Contains", "Ends with" };
    public static final int matchingValue_STARTS_WITH = 0,
    matchingValue_CONTAINS = 1,
    matchingValue_ENDS_WITH = 2;
    private Object parent;
	/**
	 * Owner window for the error dialog that loadDropdowns shows.
	 */
	private JFrame parentFrame;
    /**
     * Its data list is replaced on every getCouriers call, and index 0 is the blank entry meaning
     * no courier filter.
     */
    private AutoCompleteComboBox courierName = new AutoCompleteComboBox(new Vector<String>());
    private TextField courierAddress = new TextField(20);
    private TextField courierPostcode = new TextField(8);
    private TextField courierPhoneNumber = new TextField(14);
    private TextField courierFaxNumber = new TextField(14);
    private TextField courierEmailAddress = new TextField(20);
    /**
     * Kept parallel to courierNames, so position i in one matches position i in the other; both
     * are rebuilt together by getCouriers, with ID 0 paired with "" at index 0.
     */
    private Vector<Integer> courierIDs = new Vector<Integer>();
    private Vector<String> courierNames = new Vector<String>();
    
	CourierSearch(Object parent,JFrame parentFrame)
	{
		this.parent = parent;
		this.parentFrame = parentFrame;
		// Only the layout is built here; the name list stays empty until loadDropdowns or init
		// runs.
		setupPanel();
	}

	/**
	 * Places the name box at the top (NORTH) and the address and contact groups from
	 * detailsPanel() in the centre, 10 pixels apart.
	 */
	private void setupPanel()
	{
		courierName.setEditable(true);
		courierName.setBackground(Color.white);
		courierName.setStrict(true);

		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if (Params.opSystem == Params.OS_MAC &&
			Params.applicationLF == Params.MAC_LF)
			row0Panel.add(new JLabel(" Name:"));
		else
			row0Panel.add(new JLabel("Name:"));
		row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(courierName);
		
		Box titleBox1 = Box.createVerticalBox();
		titleBox1.add(row0Panel);
		titleBox1.add(Box.createVerticalStrut(2));
		titleBox1.add(row1Panel);

		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.add(titleBox1);

			JPanel detailsPanel = new JPanel();
			detailsPanel.setLayout(new BorderLayout());
			detailsPanel.add(titlePanel, BorderLayout.NORTH);
			setLayout(new BorderLayout(0, 10));
			add(detailsPanel, BorderLayout.NORTH);
			// detailsPanel() here calls the method that builds the address and contact groups; it
			// is not the local detailsPanel variable added on the line above.
			add(detailsPanel(), BorderLayout.CENTER);
			setBorder(new EmptyBorder(5, 5, 5, 5));
	}
	
	/**
	 * Builds two titled groups, Address (address and postcode) and Contact (telephone, fax and
	 * email). Each group is a grid of labels beside a grid of fields, with every field wrapped in
	 * its own left-aligned FlowLayout panel, and the two groups are stacked vertically on the
	 * left.
	 */
	private JPanel detailsPanel()
	{	
		JPanel courierAddressPanel = new JPanel();
		courierAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
			0, 0));
		courierAddressPanel.add(courierAddress);
		JPanel courierPostcodePanel = new JPanel();
		courierPostcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,
			0, 0));
		courierPostcodePanel.add(courierPostcode);

		
		JPanel courierPhoneNumberPanel = new JPanel();
		courierPhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
			0, 0));
		courierPhoneNumberPanel.add(courierPhoneNumber);
		
		JPanel courierFaxNumberPanel = new JPanel();
		courierFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
			0, 0));
		courierFaxNumberPanel.add(courierFaxNumber);
		
		JPanel courierEmailAddressPanel = new JPanel();
		courierEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
			0, 0));
		courierEmailAddressPanel.add(courierEmailAddress);
		
		JPanel courierAddressLabelsPanel = new JPanel();
		// The label grid and the field grid must keep the same row count, 2 here and 3 in the
		// contact group, so each label sits in the row of its field; only the vertical gaps change
		// with the Mac look and feel.
		if (Params.opSystem == Params.OS_MAC &&
			Params.applicationLF == Params.MAC_LF)
			courierAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 10));
		else
			courierAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
		courierAddressLabelsPanel.add(new JLabel("Address: "));
		courierAddressLabelsPanel.add(new JLabel("Postcode: "));
		
		JPanel courierAddressFieldsPanel = new JPanel();
		if (Params.opSystem == Params.OS_MAC &&
			Params.applicationLF == Params.MAC_LF)
			courierAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 0));
		else
			courierAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));
		courierAddressFieldsPanel.add(courierAddressPanel);
		courierAddressFieldsPanel.add(courierPostcodePanel);

		JPanel courierAddressDetailsPanel = new JPanel();
		courierAddressDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		courierAddressDetailsPanel.add(courierAddressLabelsPanel);
		courierAddressDetailsPanel.add(courierAddressFieldsPanel);
		TitledBorder addTitleBorder = new TitledBorder(" Address ");
		addTitleBorder.setTitleColor(Params.titleColour);
		addTitleBorder.setTitleFont(Params.titleFont);		
		courierAddressDetailsPanel.setBorder(new CompoundBorder(addTitleBorder,
			new EmptyBorder(5, 5, 5, 5)));
		
		JPanel courierLabelsPanel = new JPanel();
		if (Params.opSystem == Params.OS_MAC &&
			Params.applicationLF == Params.MAC_LF)
			courierLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
		else
			courierLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
		courierLabelsPanel.add(new JLabel("Telephone:     "));
		courierLabelsPanel.add(new JLabel("Fax: "));
		courierLabelsPanel.add(new JLabel("Email: "));

		JPanel courierFieldsPanel = new JPanel();
		if (Params.opSystem == Params.OS_MAC &&
			Params.applicationLF == Params.MAC_LF)
			courierFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
		else
			courierFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
		courierFieldsPanel.add(courierPhoneNumberPanel);
		courierFieldsPanel.add(courierFaxNumberPanel);
		courierFieldsPanel.add(courierEmailAddressPanel);

		JPanel courierPanel = new JPanel();
		courierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		courierPanel.add(courierLabelsPanel);
		courierPanel.add(courierFieldsPanel);
		TitledBorder courierTitleBorder = new TitledBorder(" Contact ");
		courierTitleBorder.setTitleColor(Params.titleColour);
		courierTitleBorder.setTitleFont(Params.titleFont);
		courierPanel.setBorder(new CompoundBorder(courierTitleBorder,
			new EmptyBorder(5, 5, 5, 5)));
		
		Box courierAddressBox = Box.createVerticalBox();
		courierAddressBox.add(courierAddressDetailsPanel);
		courierAddressBox.add(Box.createVerticalStrut(10));
		courierAddressBox.add(courierPanel);
		
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout(0, 0));
		leftPanel.add(courierAddressBox, BorderLayout.NORTH);
		leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout(0, 0));
		detailsPanel.add(leftPanel, BorderLayout.WEST);
		// The empty CENTER panel takes up spare width, so leftPanel in WEST keeps its preferred
		// width.
		detailsPanel.add(new JPanel(), BorderLayout.CENTER);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
	
		return detailsPanel;
	}
	
	/**
	 * Reverse of getCourierID: finds the ID's position in courierIDs and returns the name at the
	 * same position, or null when the ID is not listed.
	 */
	@SuppressWarnings("unused")
	private String getCourierName(int courierID)
	{
		String courierName = null;
		
		int i = courierIDs.indexOf(new Integer(courierID));
		if (i >= 0)
		{
			courierName = courierNames.elementAt(i);
		}
		return courierName;
	}
	
	/**
	 * Finds the name in courierNames by equals and returns the ID at the same index. An unknown
	 * name gives 0, the same ID as the blank entry. With duplicate names indexOf returns the
	 * first, so the first ID in Name order wins.
	 */
	private int getCourierID(String courierName)
	{
		Integer courierID = new Integer(0);
		
		int i = courierNames.indexOf(courierName);
		if (i >= 0)
		{
			courierID = courierIDs.elementAt(i);
		}
		return courierID.intValue();
	}
	
	/**
	 * Reseeds index 0 with ID 0 and an empty name, appends every row of tblCourier in Name order,
	 * then hands the names to the combo box.
	 */
	private void getCouriers()
		throws Exception
	{
		courierIDs.removeAllElements();
		courierNames.removeAllElements();
		// This blank first entry is what clear selects and what getWhereClause treats as no name
		// filter.
		courierIDs.addElement(new Integer(0));
		courierNames.addElement("");

		String query =
			" select ID," +
			"\t Name" +
			" from" +
			"\t tblCourier" +
			" order by Name";
		ResultSet resultSet = null;
		try
		{
			resultSet = DatabaseManager.executeQuery(
				"db_statement", query);
			while (resultSet.next())
			{
				int courierID = resultSet.getInt(1);
				String courierName = resultSet.getString(2);
				// getCourierID compares the selected item against these trimmed values; a null
				// name is stored as null.
				if (courierName != null)
					courierName = courierName.trim();
				courierIDs.addElement(new Integer(courierID));
				courierNames.addElement(courierName);
			}
		}
		catch (SQLException ex)
		{
			// The SQLException is rewrapped as a plain Exception carrying the message, SQL state
			// and vendor error code, which loadDropdowns shows in a dialog.
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "]" +
				" Database error code:" + ex.getErrorCode());
		}
		finally
		{
			// Runs whether reading succeeded or threw.
			if (resultSet != null)
				resultSet.close();
		}
		// The current selection is read before setDataList replaces the list and is reapplied
		// afterwards, so a reload can restore the user's choice.
		String currValue = (String)courierName.getSelectedItem();
		courierName.setDataList(courierNames);		
		if (currValue != null)
			courierName.setSelectedItem(currValue);
		courierName.setPreferredSize(new Dimension(500, 20));
	}
	
	/**
	 * Reports any failure from getCouriers in an error dialog instead of propagating it. On
	 * failure the combo box keeps its previous list, because setDataList is never reached.
	 */
	public void loadDropdowns()
	{
		try
		{
			getCouriers();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Order matters here: the list is loaded before clear, whose setSelectedIndex(0) runs only
	 * when the box has items.
	 */
	public void init()
	{
		loadDropdowns();
		clear();
		courierName.requestFocus();
	}
	
	public void clear()
	{
		// Guarded because JComboBox.setSelectedIndex(0) throws on an empty list.
		if (courierName.getItemCount() > 0)
			courierName.setSelectedIndex(0);

		courierAddress.setText("");
		courierPostcode.setText("");
		courierPhoneNumber.setText("");
		courierFaxNumber.setText("");
		courierEmailAddress.setText("");		
		courierName.requestFocus();
	}
	
	/**
	 * Overrides JPanel's method so the listener is attached to every input field rather than the
	 * panel, since key events go to the focused field.
	 */
	public void addKeyListener(KeyListener l)
	{
		courierName.addKeyListener(l);
		courierAddress.addKeyListener(l);
		courierPostcode.addKeyListener(l);
		courierPhoneNumber.addKeyListener(l);
		courierFaxNumber.addKeyListener(l);
		courierEmailAddress.addKeyListener(l);
	}
	
	/**
	 * Overrides the panel's method so focus lands in the name box.
	 */
	public void requestFocus()
	{
		courierName.requestFocus();
	}
	
	// Doubles single quotes so entered text stays inside the SQL string literal
	private static String sqlText(String value)
	{
		return value.replace("'", "''");
	}
	
	/**
	 * Returns null when nothing is entered. Otherwise it returns a string starting with " where ",
	 * with conditions joined by " and "; each branch checks whether whereClause is still null to
	 * decide between starting the clause and appending to it. For example, a selected name with ID
	 * 7 plus postcode AB1 gives " where tblCourier.ID = 7 and tblCourier.AddressID in (select ID
	 * from tblAddress where Postcode like '%AB1%')".
	 */
	public String getWhereClause()
		throws Exception
	{
		String whereClause = null;
		
		// Index 0 is the blank entry, so any other selection filters by the ID found for its name;
		// a name not in courierNames maps to ID 0.
		if (courierName.getSelectedIndex() != 0)
			if (whereClause == null)
				whereClause = " where " +
					"tblCourier.ID = " + getCourierID((String)courierName.getSelectedItem());
			else
				whereClause += " and " +
					"tblCourier.ID = " + getCourierID((String)courierName.getSelectedItem());
		// The address text is tried against Line1, Line2, Line3, Town, County and Country, joined
		// with or, so a hit in any one of them selects that address.
		if (!courierAddress.getText().equals(""))
			if (whereClause == null)
			{
				whereClause = " where " + 
					"tblCourier.AddressID in " +
					"(select ID from tblAddress where " +
					"Line1 like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Line2 like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Line3 like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Town like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"County like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Country like '%" + sqlText(courierAddress.getText()) + "%')";
			}
			else
			{
				whereClause += " and " +
					"tblCourier.AddressID in " +
					"(select ID from tblAddress where " +
					"Line1 like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Line2 like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Line3 like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Town like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"County like '%" + sqlText(courierAddress.getText()) + "%' or " +
					"Country like '%" + sqlText(courierAddress.getText()) + "%')";
			}
		// When both address and postcode are given, each becomes its own AddressID subquery joined
		// with and, so the courier's single AddressID must appear in both, meaning one address row
		// must meet both conditions.
		if (!courierPostcode.getText().equals(""))
			if (whereClause == null)
				whereClause = " where " + 
					"tblCourier.AddressID in " +
					"(select ID from tblAddress where " +
					"Postcode like '%" + sqlText(courierPostcode.getText()) + "%')";
			else
				whereClause += " and " +
					"tblCourier.AddressID in " +
					"(select ID from tblAddress where " +
					"Postcode like '%" + sqlText(courierPostcode.getText()) + "%')";
		// Matches either the courier's own Telephone or the Telephone of any contact linked
		// through tblCourierContact; the outer parentheses keep the or inside this condition when
		// it is joined to others with and.
		if (!courierPhoneNumber.getText().equals(""))
			if (whereClause == null)
				whereClause = " where " +
					"(tblCourier.Telephone like '%" + sqlText(courierPhoneNumber.getText()) + "%' or " +
					"tblCourier.ID in (select tblCourierContact.CourierID from tblCourierContact, tblContact where " +
					"tblContact.ID = tblCourierContact.ContactID and " +
					"tblContact.Telephone like '%" + sqlText(courierPhoneNumber.getText()) + "%'))";
			else
				whereClause += " and " +
					"(tblCourier.Telephone like '%" + sqlText(courierPhoneNumber.getText()) + "%' or " +
					"tblCourier.ID in (select tblCourierContact.CourierID from tblCourierContact, tblContact where " +
					"tblContact.ID = tblCourierContact.ContactID and " +
					"tblContact.Telephone like '%" + sqlText(courierPhoneNumber.getText()) + "%'))";
		// Same two-way match as the telephone filter, applied to the Fax column of the courier and
		// its linked contacts.
		if (!courierFaxNumber.getText().equals(""))
			if (whereClause == null)
				whereClause = " where " +
					"(tblCourier.Fax like '%" + sqlText(courierFaxNumber.getText()) + "%' or " +
					"tblCourier.ID in (select tblCourierContact.CourierID from tblCourierContact, tblContact where " +
					"tblContact.ID = tblCourierContact.ContactID and " +
					"tblContact.Fax like '%" + sqlText(courierFaxNumber.getText()) + "%'))";
			else
				whereClause += " and " +
					"(tblCourier.Fax like '%" + sqlText(courierFaxNumber.getText()) + "%' or " +
					"tblCourier.ID in (select tblCourierContact.CourierID from tblCourierContact, tblContact where " +
					"tblContact.ID = tblCourierContact.ContactID and " +
					"tblContact.Fax like '%" + sqlText(courierFaxNumber.getText()) + "%'))";
		// Same two-way match again, on EmailAddress.
		if (!courierEmailAddress.getText().equals(""))
			if (whereClause == null)
				whereClause = " where " + 
					"(tblCourier.EmailAddress like '%" + sqlText(courierEmailAddress.getText()) + "%' or " +
					"tblCourier.ID in (select tblCourierContact.CourierID from tblCourierContact, tblContact where " +
					"tblContact.ID = tblCourierContact.ContactID and " +
					"tblContact.EmailAddress like '%" + sqlText(courierEmailAddress.getText()) + "%'))";
			else
				whereClause += " and " +
					"(tblCourier.EmailAddress like '%" + sqlText(courierEmailAddress.getText()) + "%' or " +
					"tblCourier.ID in (select tblCourierContact.CourierID from tblCourierContact, tblContact where " +
					"tblContact.ID = tblCourierContact.ContactID and " + 
					"tblContact.EmailAddress like '%" + sqlText(courierEmailAddress.getText()) + "%'))";

		// Callers take null, not an empty string, to mean that no criteria were given.
		return whereClause;
	}
}
