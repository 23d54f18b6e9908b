/*
 * Builds a Swing search form for shipping companies and turns what the user enters into an SQL
 * where clause. setupPanel lays out a name combo box above Address and Contact sections.
 * getShippingCompanies fills the combo from tblShippingCompany and keeps two parallel vectors of
 * IDs and names, whose slot 0 is a blank entry with ID 0. clear resets the form to that blank
 * entry, and getWhereClause maps the chosen name back to its ID and adds one condition for each
 * non-empty field. The names should be loaded before clear or getWhereClause, because both treat
 * index 0 as the blank entry.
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
 * A panel that holds only input fields; the owning window supplies the buttons and reads the
 * result through getWhereClause.
 */
class ShippingCompanySearch extends JPanel

{
	//
	// Boolean lists.
	//
	public static final String[] booleanValues = {"", "Yes", "No"};
	/**
	 * Indexes into booleanValues, where index 0 is the blank choice, so YES is 1 and NO is 2.
	 */
	public static final int booleanValue_YES = 1;
	public static final int booleanValue_NO = 2;

	/**
	 * Display text of the booleanValues entries at the YES and NO indexes.
	 */
	public static final String booleanValue_YES_VAL = "Yes";
	public static final String booleanValue_NO_VAL = "No";

	/**
	 * Choices for how a text match is made; the matchingValue_ constants below are their indexes,
	 * starting at 0.
	 */
	public static final String[] matchingValues = {"Starts with", "Contains", "Ends with"};
	public static final int matchingValue_STARTS_WITH = 0;
	public static final int matchingValue_CONTAINS = 1;
	public static final int matchingValue_ENDS_WITH = 2;

						
	private Object parent;
	/**
	 * Owner window for the error dialog shown by loadDropdowns.
	 */
	private JFrame parentFrame;

	/**
	 * Starts with an empty list; getShippingCompanies replaces its list with shippingCompanyNames
	 * on every load.
	 */
	private AutoCompleteComboBox shippingCompanyName = new AutoCompleteComboBox(new Vector<String>());
	private TextField shippingCompanyAddress = new TextField(20);
	private TextField shippingCompanyPostcode = new TextField(8);
	private TextField shippingCompanyPhoneNumber = new TextField(14);
	private TextField shippingCompanyFaxNumber = new TextField(14);
	private TextField shippingCompanyEmailAddress = new TextField(20);
	
	/**
	 * Parallel lists: the ID at index i belongs to the name at index i. getShippingCompanies
	 * rebuilds both together, and slot 0 holds ID 0 with an empty name, meaning no company chosen.
	 */
	private Vector<Integer> shippingCompanyIDs = new Vector<Integer>();
	private Vector<String> shippingCompanyNames = new Vector<String>();

	/**
	 * Builds the whole layout at once; the name list stays empty until loadDropdowns runs.
	 */
	ShippingCompanySearch(Object parent, JFrame parentFrame)

	{
		this.parent = parent;
		this.parentFrame = parentFrame;
	
		setupPanel();	
	}

	private void setupPanel()

	{
		// Style the fields.

		shippingCompanyName.setEditable(true);
		shippingCompanyName.setBackground(Color.white);
		shippingCompanyName.setStrict(true);

		// Build and add the name panel.

		JPanel row0Panel = new JPanel();

		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		// With the Mac look-and-feel on macOS the label gets a leading space.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			 row0Panel.add(new JLabel(" Name:"));
		else row0Panel.add(new JLabel("Name:"));
		
		row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
						
		JPanel row1Panel = new JPanel();
		
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		
		row1Panel.add(shippingCompanyName);
		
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
		
		// The name row sits at the top and the Address and Contact sections fill the centre, with
		// 10 pixels between them.
		setLayout(new BorderLayout(0, 10));
		add(detailsPanel, BorderLayout.NORTH);
		add(detailsPanel(), BorderLayout.CENTER);
		
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Builds the Address and Contact sections as a label column beside a field column. Both
	 * sections are anchored north and west, so they keep their preferred size instead of
	 * stretching with the window.
	 */
	private JPanel detailsPanel()

	{
		//
		// *** Address Details. ***
		//

		// Fields.

		JPanel shippingCompanyAddressPanel = new JPanel();
		
		// Each field is wrapped in its own left-aligned FlowLayout panel, so the GridLayout cell
		// stretches the wrapper rather than the field itself.
		shippingCompanyAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	 	shippingCompanyAddressPanel.add(shippingCompanyAddress);
			
		JPanel shippingCompanyPostcodePanel = new JPanel();
		
		shippingCompanyPostcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	 	shippingCompanyPostcodePanel.add(shippingCompanyPostcode);

		//
		// +++ Contact Details. +++
		//

		// Fields.

		JPanel shippingCompanyPhoneNumberPanel = new JPanel();
		shippingCompanyPhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	 	shippingCompanyPhoneNumberPanel.add(shippingCompanyPhoneNumber);
		
		JPanel shippingCompanyFaxNumberPanel = new JPanel();
		shippingCompanyFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		shippingCompanyFaxNumberPanel.add(shippingCompanyFaxNumber);
		
		JPanel shippingCompanyEmailAddressPanel = new JPanel();
		shippingCompanyEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	 	shippingCompanyEmailAddressPanel.add(shippingCompanyEmailAddress);

		//
		// *** Address Details. ***
		//
			
		// Labels.

		JPanel shippingCompanyAddressLabelsPanel = new JPanel();
		
		// GridLayout(2, 0, ...) means two rows and as many columns as needed, which for two labels
		// is one column. The label and field grids use different vertical gaps: 10 and 0 under the
		// Mac look-and-feel, 7 and 3 otherwise. Changing one of them alone shifts the labels
		// against their fields.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			 shippingCompanyAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 10));
		else shippingCompanyAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 7));

		shippingCompanyAddressLabelsPanel.add(new JLabel("Address: "));
		shippingCompanyAddressLabelsPanel.add(new JLabel("Postcode: "));
		
		// Fields.

		JPanel shippingCompanyAddressFieldsPanel = new JPanel();
		
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			 shippingCompanyAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 0));
		else shippingCompanyAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));

		shippingCompanyAddressFieldsPanel.add(shippingCompanyAddressPanel);
		shippingCompanyAddressFieldsPanel.add(shippingCompanyPostcodePanel);
		
		// Panel.

		JPanel shippingCompanyAddressDetailsPanel = new JPanel();
		
		shippingCompanyAddressDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		shippingCompanyAddressDetailsPanel.add(shippingCompanyAddressLabelsPanel);
		shippingCompanyAddressDetailsPanel.add(shippingCompanyAddressFieldsPanel);	

		TitledBorder addTitleBorder = new TitledBorder(" Address ");
		addTitleBorder.setTitleColor(Params.titleColour);
		addTitleBorder.setTitleFont(Params.titleFont);
	
		shippingCompanyAddressDetailsPanel.setBorder(new CompoundBorder(addTitleBorder, new EmptyBorder(5, 5, 5, 5)));
	
		//
		// +++ Contact Details. +++
		//
			
		// Labels.

		JPanel shippingCompanyLabelsPanel = new JPanel();
		
		// Three rows for telephone, fax and email, with the same paired gaps as the Address
		// section.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			 shippingCompanyLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
		else shippingCompanyLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));

		// The trailing spaces widen the label column, which also widens the space before the
		// contact fields.
		shippingCompanyLabelsPanel.add(new JLabel("Telephone:     "));
		shippingCompanyLabelsPanel.add(new JLabel("Fax: "));
		shippingCompanyLabelsPanel.add(new JLabel("Email: "));
		
		// Fields.

		JPanel shippingCompanyFieldsPanel = new JPanel();
		
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			 shippingCompanyFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
		else shippingCompanyFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));

		shippingCompanyFieldsPanel.add(shippingCompanyPhoneNumberPanel);
		shippingCompanyFieldsPanel.add(shippingCompanyFaxNumberPanel);
		shippingCompanyFieldsPanel.add(shippingCompanyEmailAddressPanel);
		
		// Panel.

		JPanel shippingCompanyPanel = new JPanel();
		
		shippingCompanyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		shippingCompanyPanel.add(shippingCompanyLabelsPanel);
		shippingCompanyPanel.add(shippingCompanyFieldsPanel);	

		TitledBorder shippingCompanyTitleBorder = new TitledBorder(" Contact ");
		shippingCompanyTitleBorder.setTitleColor(Params.titleColour);
		shippingCompanyTitleBorder.setTitleFont(Params.titleFont);
	
		shippingCompanyPanel.setBorder(new CompoundBorder(shippingCompanyTitleBorder, new EmptyBorder(5, 5, 5, 5)));

		// The Address section is stacked above Contact with a 10 pixel strut between them.
		Box shippingCompanyAddressBox = Box.createVerticalBox();

		shippingCompanyAddressBox.add(shippingCompanyAddressDetailsPanel);
		shippingCompanyAddressBox.add(Box.createVerticalStrut(10));
		shippingCompanyAddressBox.add(shippingCompanyPanel);

		JPanel leftPanel = new JPanel();
		
		leftPanel.setLayout(new BorderLayout(0, 0));
		leftPanel.add(shippingCompanyAddressBox, BorderLayout.NORTH);

		leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

		// Some padding.

		JPanel detailsPanel = new JPanel();

		detailsPanel.setLayout(new BorderLayout(0, 0));
		detailsPanel.add(leftPanel, BorderLayout.WEST);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		return detailsPanel;
	}
	
	/**
	 * Finds the ID in shippingCompanyIDs and returns the name at the same index. Returns null if
	 * that ID is not loaded, and the empty string for ID 0 once the lists are loaded.
	 */
	private String getShippingCompanyName(int shippingCompanyID)

	{
		String shippingCompanyName = null;

		int i = shippingCompanyIDs.indexOf(Integer.valueOf(shippingCompanyID));

		if (i >= 0)

			shippingCompanyName = shippingCompanyNames.elementAt(i);

		return shippingCompanyName;
	}

	/**
	 * Reverse lookup that returns 0 when the name is not in the list, the same value as the blank
	 * entry. With duplicate names, indexOf finds the first one, so every company sharing a name
	 * maps to the first one's ID. Example: names ["", "Acme", "Bolt"] with IDs [0, 12, 7] give 7
	 * for "Bolt" and 0 for "Zed".
	 */
	private int getShippingCompanyID(String shippingCompanyName)

	{
		Integer shippingCompanyID = new Integer(0);

		int i = shippingCompanyNames.indexOf(shippingCompanyName);

		if (i >= 0)

			shippingCompanyID = shippingCompanyIDs.elementAt(i);

		return shippingCompanyID.intValue();
	}

	
	/**
	 * Rebuilds both lists from tblShippingCompany, sorted by name, and then hands the names to the
	 * combo box. A database error is rethrown as a plain Exception carrying the message, the SQL
	 * state and the vendor error code; the result set is closed in every case.
	 */
	private void getShippingCompanies() throws Exception
	
	{
		// Both lists are cleared first so that repeated loads do not pile up entries, and the
		// blank slot 0 goes back in before any rows.
		shippingCompanyIDs.removeAllElements();
		shippingCompanyNames.removeAllElements();

		shippingCompanyIDs.addElement(new Integer(0));
		shippingCompanyNames.addElement("");

		String query = " select ID," +
									"\t Name" +
						 			" from" +
									"\t tblShippingCompany" +
						 			" order by Name";

		ResultSet resultSet = null;

		try
		
		{
			resultSet = DatabaseManager.executeQuery("db_statement", query);

			while (resultSet.next())
			
			{
				int shippingCompanyID = resultSet.getInt(1);

				String shippingCompanyName = resultSet.getString(2);
				// Trimmed so that a padded column value matches the text later passed to
				// getShippingCompanyID; a null name is stored as null.
				if (shippingCompanyName != null) shippingCompanyName = shippingCompanyName.trim();
				
				shippingCompanyIDs.addElement(new Integer(shippingCompanyID));
				shippingCompanyNames.addElement(shippingCompanyName);
			}
		}
		
		catch (SQLException ex)
		
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		finally
		
		{
			if (resultSet != null) resultSet.close();
		}

		// The current selection is read before setDataList and set again afterwards, so a reload
		// keeps the user's choice selected.
		String currValue = (String)shippingCompanyName.getSelectedItem();
		shippingCompanyName.setDataList(shippingCompanyNames);
		if (currValue != null) shippingCompanyName.setSelectedItem(currValue);

		// The fixed 500 by 20 size is set here, so any pack done after the first load lays the
		// form out at that width.
		shippingCompanyName.setPreferredSize(new Dimension(500, 20));
	}

	/**
	 * Shows a load failure in an error dialog instead of throwing. The lists keep whatever was
	 * added before the failure, starting with the blank slot.
	 */
	public void loadDropdowns()
	
	{
		try
		
		{
			getShippingCompanies();
		}
		
		catch (Exception ex)
		
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Loads the names before clear, because clear only selects index 0 when the combo already has
	 * items.
	 */
	public void init()
	
	{
		loadDropdowns();

		clear();

		// Give focus.

		shippingCompanyName.requestFocus();
	}


	public void clear()

	{
		// Index 0 is the blank entry, so this leaves no company selected.
		if (shippingCompanyName.getItemCount() > 0) shippingCompanyName.setSelectedIndex(0);
		
		shippingCompanyAddress.setText("");
		shippingCompanyPostcode.setText("");
		
		shippingCompanyPhoneNumber.setText("");
		shippingCompanyFaxNumber.setText("");
		shippingCompanyEmailAddress.setText("");
		
		// Give focus.

		shippingCompanyName.requestFocus();
	}

	/**
	 * Registers the listener on each input field rather than on the panel, so a key typed in any
	 * field reaches it.
	 */
	@Override
	public void addKeyListener(KeyListener l)

	{
		shippingCompanyName.addKeyListener(l);

		shippingCompanyAddress.addKeyListener(l);
		shippingCompanyPostcode.addKeyListener(l);
		
		shippingCompanyPhoneNumber.addKeyListener(l);
		shippingCompanyFaxNumber.addKeyListener(l);
		shippingCompanyEmailAddress.addKeyListener(l);
	}

	/**
	 * Sends focus to the name combo, the first field of the form.
	 */
	@Override
	public void requestFocus()

	{
		shippingCompanyName.requestFocus();
	}

	// Doubles single quotes so the typed text stays inside its SQL literal.

	private static String escapeSql(String text)

	{
		return text.replace("'", "''");
	}

	
	/**
	 * Adds one condition for each non-empty field in a fixed order. The first condition starts
	 * with " where" and every later one with " and", so all the criteria must hold, and the method
	 * returns null when nothing is entered. Field text is used untrimmed, so a lone space counts
	 * as a criterion. Example: company "Acme" with ID 12 and postcode AB1 give " where
	 * tblShippingCompany.ID = 12 and tblShippingCompany.AddressID in (select ID from tblAddress
	 * where Postcode like '%AB1%')".
	 */
	public String getWhereClause() throws Exception
	
	{
		String whereClause = null;

		// Shipping Company Name.

		if (shippingCompanyName.getSelectedIndex() != 0)

		{
			// Any selection other than the blank entry at index 0 is turned back into its ID
			// through the parallel lists.
			if (whereClause == null)
			
				whereClause =	" where tblShippingCompany.ID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem());
			
			else
			
				whereClause +=	" and tblShippingCompany.ID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem());
		}

		// Address lines, town, county and country.

		if (!shippingCompanyAddress.getText().equals(""))

		{
			// Matches when any of the six address columns contains the text. The ORs sit inside
			// the subquery, so they do not mix with the outer ANDs.
			if (whereClause == null)
			
				whereClause = " where tblShippingCompany.AddressID in (select ID from tblAddress where Line1 like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
																																	" or Line2 like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
																																	" or Line3 like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
																																	" or Town like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
																																	" or County like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
																																	" or Country like '%" + escapeSql(shippingCompanyAddress.getText()) + "%')";
			else
			
				whereClause += " and tblShippingCompany.AddressID in " +
							 						 "(select ID from tblAddress" +
													 " where Line1 like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
													 " or Line2 like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
													 " or Line3 like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
													 " or Town like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
													 " or County like '%" + escapeSql(shippingCompanyAddress.getText()) + "%'" +
													 " or Country like '%" + escapeSql(shippingCompanyAddress.getText()) + "%')";
		}

		// Postcode.

		if (!shippingCompanyPostcode.getText().equals(""))

		{
			// Uses its own subquery on the same AddressID, so with an address term as well, that
			// one address must match both.
			if (whereClause == null)
			
				whereClause = " where tblShippingCompany.AddressID in (select ID from tblAddress where Postcode like '%" + escapeSql(shippingCompanyPostcode.getText()) + "%')";
			
			else
			
				whereClause += " and tblShippingCompany.AddressID in (select ID from tblAddress where Postcode like '%" + escapeSql(shippingCompanyPostcode.getText()) + "%')";
		}

		// Telephone Number.

		if (!shippingCompanyPhoneNumber.getText().equals(""))

		{
			// Matches the company's own telephone, or that of any contact linked through
			// tblShippingCompanyContact. The outer parentheses keep the OR inside this one
			// condition.
			if (whereClause == null)
			
				whereClause = " where (tblShippingCompany.Telephone like '%" + escapeSql(shippingCompanyPhoneNumber.getText()) + "%'" +
														  " or tblShippingCompany.ID in (select tblShippingCompanyContact.ShippingCompanyID from tblShippingCompanyContact, tblContact where tblContact.ID = tblShippingCompanyContact.ContactID and tblContact.Telephone like '%" + escapeSql(shippingCompanyPhoneNumber.getText()) + "%'))";
			
			else
			
				whereClause += " and (tblShippingCompany.Telephone like '%" + escapeSql(shippingCompanyPhoneNumber.getText()) + "%'" +
														  " or tblShippingCompany.ID in (select tblShippingCompanyContact.ShippingCompanyID from tblShippingCompanyContact, tblContact where tblContact.ID = tblShippingCompanyContact.ContactID and tblContact.Telephone like '%" + escapeSql(shippingCompanyPhoneNumber.getText()) + "%'))";
		}

		// Fax Number.

		if (!shippingCompanyFaxNumber.getText().equals(""))

		{
			// Uses the same pattern as the telephone condition, applied to the Fax columns.
			if (whereClause == null)
			
				whereClause = " where (tblShippingCompany.Fax like '%" + escapeSql(shippingCompanyFaxNumber.getText()) + "%'" +
														  " or tblShippingCompany.ID in (select tblShippingCompanyContact.ShippingCompanyID from tblShippingCompanyContact, tblContact where tblContact.ID = tblShippingCompanyContact.ContactID and tblContact.Fax like '%" + escapeSql(shippingCompanyFaxNumber.getText()) + "%'))";
			
			else
			
				whereClause += " and (tblShippingCompany.Fax like '%" + escapeSql(shippingCompanyFaxNumber.getText()) + "%'" +
														  " or tblShippingCompany.ID in (select tblShippingCompanyContact.ShippingCompanyID from tblShippingCompanyContact, tblContact where tblContact.ID = tblShippingCompanyContact.ContactID and tblContact.Fax like '%" + escapeSql(shippingCompanyFaxNumber.getText()) + "%'))";
		}
		
		// E-Mail Address.

		if (!shippingCompanyEmailAddress.getText().equals(""))

		{
			// Uses the same pattern again, applied to the EmailAddress columns.
			if (whereClause == null)
			
				whereClause = " where (tblShippingCompany.EmailAddress like '%" + escapeSql(shippingCompanyEmailAddress.getText()) + "%'" +
														  " or tblShippingCompany.ID in (select tblShippingCompanyContact.ShippingCompanyID from tblShippingCompanyContact, tblContact where tblContact.ID = tblShippingCompanyContact.ContactID and tblContact.EmailAddress like '%" + escapeSql(shippingCompanyEmailAddress.getText()) + "%'))";
			
			else
			
				whereClause += " and (tblShippingCompany.EmailAddress like '%" + escapeSql(shippingCompanyEmailAddress.getText()) + "%'" +
														  " or tblShippingCompany.ID in (select tblShippingCompanyContact.ShippingCompanyID from tblShippingCompanyContact, tblContact where tblContact.ID = tblShippingCompanyContact.ContactID and tblContact.EmailAddress like '%" + escapeSql(shippingCompanyEmailAddress.getText()) + "%'))";
		}

		// Null means no criteria were entered, and the caller asks before searching every record.
		return whereClause;
	}
	

}
