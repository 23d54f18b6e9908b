/*
 * Builds a Swing search panel for pallet service companies: a name dropdown plus free-text
 * address, postcode, telephone, fax and email fields, whose contents are turned into an SQL where
 * clause. setupPanel and detailsPanel lay out the widgets once, at construction.
 * getPalletServiceCompanies fills two parallel vectors of IDs and names from
 * tblPalletServiceCompany and hands the names to the dropdown. init loads that list before
 * clearing, so clear can select the blank first entry. getWhereClause reads the current widget
 * state, maps the chosen name back to its ID through the parallel vectors, and joins each
 * filled-in criterion with "and", returning null when nothing applies.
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

class PalletServiceCompanySearch extends JPanel
{
	/**
	 * Choices for a three-state yes/no filter, where index 0 is an empty "not set" entry; the _YES
	 * and _NO constants below are indexes into this array, and the _VAL strings equal its entries.
	 */
	public static final String[] booleanValues = new String[]{"", "Yes", "No"};

	public static final int booleanValue_YES = 1;
	public static final int booleanValue_NO = 2;

	public static final String booleanValue_YES_VAL = "Yes";
	public static final String booleanValue_NO_VAL = "No";

	/**
	 * Text-matching modes; each matchingValue_ constant below is the index of its mode in this
	 * array.
	 */
	public static final String[] matchingValues = new String[]{"Starts with", "Contains", "Ends with"};

	public static final int matchingValue_STARTS_WITH = 0;
	public static final int matchingValue_CONTAINS = 1;
	public static final int matchingValue_ENDS_WITH = 2;

	private Object parent = null;
	/**
	 * Owner window for the error dialog that loadDropdowns shows when the company list cannot be
	 * loaded.
	 */
	private JFrame parentFrame = null;

	/**
	 * Starts with an empty list; getPalletServiceCompanies replaces its data list with
	 * palletServiceCompanyNames on each load.
	 */
	private AutoCompleteComboBox palletServiceCompanyName = new AutoCompleteComboBox(new Vector());
	private TextField palletServiceCompanyAddress = new TextField(20);
	private TextField palletServiceCompanyPostcode = new TextField(8);
	private TextField palletServiceCompanyPhoneNumber = new TextField(14);
	private TextField palletServiceCompanyFaxNumber = new TextField(14);
	private TextField palletServiceCompanyEmailAddress = new TextField(20);

	/**
	 * Parallel vectors: element i of palletServiceCompanyIDs is the database ID for the name at
	 * element i of palletServiceCompanyNames. After a load, index 0 holds ID 0 and an empty name,
	 * the "All" entry that getWhereClause skips. Both vectors are cleared and refilled together so
	 * their indexes stay aligned.
	 */
	private Vector palletServiceCompanyIDs = new Vector();
	private Vector palletServiceCompanyNames = new Vector();

	/**
	 * The panel is fully laid out here, but the dropdown holds no company names until init or
	 * loadDropdowns runs the query.
	 */
	PalletServiceCompanySearch(Object parent, JFrame parentFrame)
	{
		super();

		this.parent = parent;
		this.parentFrame = parentFrame;

		setupPanel();
	}

	/**
	 * Places the "Name:" label above the dropdown in NORTH and the address and contact groups from
	 * detailsPanel in CENTER, with a 10-pixel vertical gap between them.
	 */
	private void setupPanel()
	{
		palletServiceCompanyName.setEditable(true);
		palletServiceCompanyName.setBackground(Color.white);
		palletServiceCompanyName.setStrict(true);

		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			row0Panel.add(new JLabel(" Name:"));
		}
		else
		{
			row0Panel.add(new JLabel("Name:"));
		}

		row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(palletServiceCompanyName);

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
		add(detailsPanel(), BorderLayout.CENTER);

		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Builds two titled groups stacked vertically, "Address" (address, postcode) and "Contact"
	 * (telephone, fax, email). Each group is a grid of labels beside a grid of fields, and the
	 * result is returned anchored to the top left.
	 */
	private JPanel detailsPanel()
	{
		JPanel palletServiceCompanyAddressPanel = new JPanel();
		palletServiceCompanyAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyAddressPanel.add(this.palletServiceCompanyAddress);

		JPanel palletServiceCompanyPostcodePanel = new JPanel();
		palletServiceCompanyPostcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyPostcodePanel.add(this.palletServiceCompanyPostcode);

		JPanel palletServiceCompanyPhoneNumberPanel = new JPanel();
		palletServiceCompanyPhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyPhoneNumberPanel.add(this.palletServiceCompanyPhoneNumber);

		JPanel palletServiceCompanyFaxNumberPanel = new JPanel();
		palletServiceCompanyFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyFaxNumberPanel.add(this.palletServiceCompanyFaxNumber);

		JPanel palletServiceCompanyEmailAddressPanel = new JPanel();
		palletServiceCompanyEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyEmailAddressPanel.add(this.palletServiceCompanyEmailAddress);

		JPanel palletServiceCompanyAddressLabelsPanel = new JPanel();

		// The label grid and field grid must keep the same row count so the label in row n lines
		// up with the field in row n. Only the gaps vary: under the Mac look and feel on Mac OS,
		// labels are 10 px apart and fields 0 px; otherwise the gaps are 7 and 3.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			// GridLayout with zero columns fixes the row count at two and computes the columns
			// from the component count, so two labels give a single column.
			palletServiceCompanyAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 10));
		}
		else
		{
			palletServiceCompanyAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
		}

		palletServiceCompanyAddressLabelsPanel.add(new JLabel("Address: "));
		palletServiceCompanyAddressLabelsPanel.add(new JLabel("Postcode: "));

		JPanel palletServiceCompanyAddressFieldsPanel = new JPanel();

		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			palletServiceCompanyAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 0));
		}
		else
		{
			palletServiceCompanyAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));
		}

		palletServiceCompanyAddressFieldsPanel.add(palletServiceCompanyAddressPanel);
		palletServiceCompanyAddressFieldsPanel.add(palletServiceCompanyPostcodePanel);

		JPanel palletServiceCompanyAddressDetailsPanel = new JPanel();
		palletServiceCompanyAddressDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyAddressDetailsPanel.add(palletServiceCompanyAddressLabelsPanel);
		palletServiceCompanyAddressDetailsPanel.add(palletServiceCompanyAddressFieldsPanel);

		// Colour and font come from Params, so both titled groups share the same title style.
		TitledBorder addTitleBorder = new TitledBorder(" Address ");
		addTitleBorder.setTitleColor(Params.titleColour);
		addTitleBorder.setTitleFont(Params.titleFont);

		palletServiceCompanyAddressDetailsPanel.setBorder(new CompoundBorder(addTitleBorder, new EmptyBorder(5, 5, 5, 5)));

		JPanel palletServiceCompanyLabelsPanel = new JPanel();

		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			palletServiceCompanyLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
		}
		else
		{
			palletServiceCompanyLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
		}

		palletServiceCompanyLabelsPanel.add(new JLabel("Telephone:     "));
		palletServiceCompanyLabelsPanel.add(new JLabel("Fax: "));
		palletServiceCompanyLabelsPanel.add(new JLabel("Email: "));

		JPanel palletServiceCompanyFieldsPanel = new JPanel();

		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			palletServiceCompanyFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
		}
		else
		{
			palletServiceCompanyFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
		}

		palletServiceCompanyFieldsPanel.add(palletServiceCompanyPhoneNumberPanel);
		palletServiceCompanyFieldsPanel.add(palletServiceCompanyFaxNumberPanel);
		palletServiceCompanyFieldsPanel.add(palletServiceCompanyEmailAddressPanel);

		JPanel palletServiceCompanyPanel = new JPanel();
		palletServiceCompanyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		palletServiceCompanyPanel.add(palletServiceCompanyLabelsPanel);
		palletServiceCompanyPanel.add(palletServiceCompanyFieldsPanel);

		TitledBorder palletServiceCompanyTitleBorder = new TitledBorder(" Contact ");
		palletServiceCompanyTitleBorder.setTitleColor(Params.titleColour);
		palletServiceCompanyTitleBorder.setTitleFont(Params.titleFont);

		palletServiceCompanyPanel.setBorder(new CompoundBorder(palletServiceCompanyTitleBorder, new EmptyBorder(5, 5, 5, 5)));

		// A 10 px strut separates the Address group from the Contact group.
		Box palletServiceCompanyAddressBox = Box.createVerticalBox();
		palletServiceCompanyAddressBox.add(palletServiceCompanyAddressDetailsPanel);
		palletServiceCompanyAddressBox.add(Box.createVerticalStrut(10));
		palletServiceCompanyAddressBox.add(palletServiceCompanyPanel);

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout(0, 0));
		// NORTH of a BorderLayout keeps the box at its preferred height instead of stretching it
		// to fill the panel.
		leftPanel.add(palletServiceCompanyAddressBox, BorderLayout.NORTH);
		leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

		// Create all top level panel
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout(0, 0));
		// WEST keeps the groups at their preferred width on the left instead of spreading them
		// across the panel.
		detailsPanel.add(leftPanel, BorderLayout.WEST);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return detailsPanel;
	}

	/**
	 * Reverse lookup: finds the ID's position in palletServiceCompanyIDs and returns the name at
	 * the same index, or null if the ID is not loaded. indexOf uses Integer.equals, so a new
	 * Integer with the same value matches. For example, with IDs [0, 7, 12] and names ["",
	 * "Alpha", "Beta"], ID 12 gives "Beta".
	 */
	private String getPalletServiceCompanyName(int palletServiceCompanyID)
	{
		String palletServiceCompanyName = null;

		int i = this.palletServiceCompanyIDs.indexOf(new Integer(palletServiceCompanyID));

		if (i >= 0)
		{
			palletServiceCompanyName = (String) this.palletServiceCompanyNames.elementAt(i);
		}

		return palletServiceCompanyName;
	}

	/**
	 * Returns 0 when the name is not in the list, the same ID as the blank first entry. If two
	 * rows share a trimmed name, indexOf returns the first in query order, so that row's ID is
	 * always the one used.
	 */
	private int getPalletServiceCompanyID(String palletServiceCompanyName)
	{
		Integer palletServiceCompanyID = new Integer(0);

		int i = this.palletServiceCompanyNames.indexOf(palletServiceCompanyName);

		if (i >= 0)
		{
			palletServiceCompanyID = (Integer) this.palletServiceCompanyIDs.elementAt(i);
		}

		return palletServiceCompanyID.intValue();
	}

	/**
	 * Reloads both vectors from the database, then points the dropdown at the new names while
	 * putting back whatever item was selected before.
	 */
	private void getPalletServiceCompanies() throws Exception
	{
		this.palletServiceCompanyIDs.removeAllElements();
		this.palletServiceCompanyNames.removeAllElements();

		// Seed entry at index 0 gives the dropdown a blank first choice, which clear selects and
		// getWhereClause treats as all companies.
		this.palletServiceCompanyIDs.addElement(new Integer(0));
		this.palletServiceCompanyNames.addElement("");

		ResultSet resultSet = null;

		// Ordering by Name makes the dropdown alphabetical, and both vectors follow that same
		// order.
		String query =
				" select ID,"+
				"	 Name from"+
				"	 tblPalletServiceCompany"+
				" order by Name";

		try
		{
			resultSet = DatabaseManager.executeQuery("db_statement", query);

			while (resultSet.next())
			{
				int palletServiceCompanyID = resultSet.getInt(1);
				String palletServiceCompanyName = resultSet.getString(2);

				// Null names are still added as null entries, so the ID and name vectors keep the
				// same length.
				if (palletServiceCompanyName != null)
				{
					palletServiceCompanyName = palletServiceCompanyName.trim();
				}

				this.palletServiceCompanyIDs.addElement(new Integer(palletServiceCompanyID));
				this.palletServiceCompanyNames.addElement(palletServiceCompanyName);
			}
		}
		catch (SQLException ex)
		{
			// Rewraps the SQLException with its SQL state and vendor error code in the message,
			// which loadDropdowns shows as it stands; the original exception is not chained as the
			// cause.
			throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
		}
		finally
		{
			// resultSet is still null if executeQuery throws, hence the check; finally closes it
			// on both success and failure.
			if (resultSet != null)
			{
				resultSet.close();
			}
		}

		// Captured before setDataList replaces the list and set again afterwards, so a reload does
		// not drop the user's current choice.
		String currValue = (String)this.palletServiceCompanyName.getSelectedItem();

		this.palletServiceCompanyName.setDataList(this.palletServiceCompanyNames);

		if (currValue != null)
		{
			this.palletServiceCompanyName.setSelectedItem(currValue);
		}

		// Reapplied after every load, fixing the dropdown's preferred size at 500 by 20 pixels.
		this.palletServiceCompanyName.setPreferredSize(new Dimension(500, 20));
	}

	/**
	 * Any failure from the load, including the rewrapped SQL error, is shown as a modal error
	 * dialog over parentFrame and is not rethrown. After a failure the vectors hold the blank
	 * entry plus any rows read before the error.
	 */
	public void loadDropdowns()
	{
		try
		{
			getPalletServiceCompanies();
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Order matters: loading first means clear selects index 0 of the fresh list, the blank "All"
	 * entry, and only then is focus placed on the dropdown.
	 */
	public void init()
	{
		loadDropdowns();
		clear();
		this.palletServiceCompanyName.requestFocus();
	}

	public void clear()
	{
		// Guard skips the selection when the dropdown has no items, as before any load has run.
		if (this.palletServiceCompanyName.getItemCount() > 0)
		{
			this.palletServiceCompanyName.setSelectedIndex(0);
		}

		this.palletServiceCompanyAddress.setText("");
		this.palletServiceCompanyPostcode.setText("");

		this.palletServiceCompanyPhoneNumber.setText("");
		this.palletServiceCompanyFaxNumber.setText("");
		this.palletServiceCompanyEmailAddress.setText("");

		this.palletServiceCompanyName.requestFocus();
	}

	/**
	 * Attaches the listener to each of the six input widgets rather than to the panel, because
	 * Swing delivers key events to the focused component, which is one of these children. The
	 * panel itself is not given the listener.
	 */
	public void addKeyListener(KeyListener l)
	{
		this.palletServiceCompanyName.addKeyListener(l);
		this.palletServiceCompanyAddress.addKeyListener(l);
		this.palletServiceCompanyPostcode.addKeyListener(l);

		this.palletServiceCompanyPhoneNumber.addKeyListener(l);
		this.palletServiceCompanyFaxNumber.addKeyListener(l);
		this.palletServiceCompanyEmailAddress.addKeyListener(l);
	}

	/**
	 * Sends focus straight to the name dropdown instead of to the panel.
	 */
	public void requestFocus()
	{
		this.palletServiceCompanyName.requestFocus();
	}

	// Doubles single quotes so that typed text stays inside the SQL string literal
	private static String escapeSql(String text)
	{
		return text.replace("'", "''");
	}

	/**
	 * Builds a filter from every input that has a value, and returns null when none does, so
	 * callers must handle null. Each block opens the clause with " where" if none exists yet and
	 * otherwise appends " and", so all criteria must hold together. The name block is skipped at
	 * index 0, the blank "All" entry.
	 */
	public String getWhereClause()
		throws Exception
	{
		String whereClause = null;

		if (this.palletServiceCompanyName.getSelectedIndex() != 0) // All
		{
			if (whereClause == null)
			{
				// The selected name is mapped to its ID through the parallel vectors; a name not
				// found in the list maps to ID 0.
				whereClause = " where tblPalletServiceCompany.ID = "+
											getPalletServiceCompanyID((String)this.palletServiceCompanyName.getSelectedItem());
			}
			else
			{
				whereClause += " and tblPalletServiceCompany.ID = "+
											getPalletServiceCompanyID((String)this.palletServiceCompanyName.getSelectedItem());
			}
		}

		// Text is compared with "" exactly, so whitespace-only input still adds a criterion. The
		// value is escaped and wrapped in % wildcards for a contains match; for example, typing
		// O'Neil produces like '%O''Neil%'.
		if (this.palletServiceCompanyAddress.getText().equals("") == false)
		{
			if (whereClause == null)
			{
				// A company matches if any of the six columns Line1, Line2, Line3, Town, County or
				// Country of its address row contains the text. The OR group stays inside the
				// subquery's parentheses, so it does not mix with the outer "and".
				whereClause = " where tblPalletServiceCompany.AddressID in (select ID from tblAddress where Line1 like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Line2 like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Line3 like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Town like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or County like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Country like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%')";

			}
			else
			{
				whereClause += " and tblPalletServiceCompany.AddressID in (select ID from tblAddress where Line1 like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Line2 like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Line3 like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Town like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or County like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%'"+
											" or Country like '%"+escapeSql(this.palletServiceCompanyAddress.getText())+"%')";
			}
		}

		if (this.palletServiceCompanyPostcode.getText().equals("") == false)
		{
			if (whereClause == null)
			{
				// Postcode has its own subquery on tblAddress; combined with an address criterion,
				// the company's single AddressID must appear in both result sets.
				whereClause = " where tblPalletServiceCompany.AddressID in (select ID from tblAddress where Postcode like '%"+escapeSql(this.palletServiceCompanyPostcode.getText())+"%')";

			}
			else
			{
				whereClause += " and tblPalletServiceCompany.AddressID in (select ID from tblAddress where Postcode like '%"+escapeSql(this.palletServiceCompanyPostcode.getText())+"%')";
			}
		}

		if (this.palletServiceCompanyPhoneNumber.getText().equals("") == false)
		{
			if (whereClause == null)
			{
				// The telephone text matches either the company row itself or any contact linked
				// through tblPalletServiceCompanyContact. The whole OR is parenthesised, so a
				// following "and" applies to both halves together.
				whereClause = " where (tblPalletServiceCompany.Telephone like '%"+escapeSql(this.palletServiceCompanyPhoneNumber.getText())+"%'"+
											" or tblPalletServiceCompany.ID in (select tblPalletServiceCompanyContact.PalletServiceCompanyID"+
											" from tblPalletServiceCompanyContact, tblContact where tblContact.ID = tblPalletServiceCompanyContact.ContactID and tblContact.Telephone like '%"+escapeSql(this.palletServiceCompanyPhoneNumber.getText())+"%'))";
			}
			else
			{
				whereClause += " and (tblPalletServiceCompany.Telephone like '%"+escapeSql(this.palletServiceCompanyPhoneNumber.getText())+"%'"+
											" or tblPalletServiceCompany.ID in (select tblPalletServiceCompanyContact.PalletServiceCompanyID"+
											" from tblPalletServiceCompanyContact, tblContact where tblContact.ID = tblPalletServiceCompanyContact.ContactID and tblContact.Telephone like '%"+escapeSql(this.palletServiceCompanyPhoneNumber.getText())+"%'))";
			}
		}

		if (this.palletServiceCompanyFaxNumber.getText().equals("") == false)
		{
			if (whereClause == null)
			{
				// Same company-or-linked-contact pattern as the telephone criterion, applied to
				// the Fax columns.
				whereClause = " where (tblPalletServiceCompany.Fax like '%"+escapeSql(this.palletServiceCompanyFaxNumber.getText())+"%'"+
											" or tblPalletServiceCompany.ID in (select tblPalletServiceCompanyContact.PalletServiceCompanyID"+
											" from tblPalletServiceCompanyContact, tblContact where tblContact.ID = tblPalletServiceCompanyContact.ContactID and tblContact.Fax like '%"+escapeSql(this.palletServiceCompanyFaxNumber.getText())+"%'))";
			}
			else
			{
				whereClause += " and (tblPalletServiceCompany.Fax like '%"+escapeSql(this.palletServiceCompanyFaxNumber.getText())+"%'"+
											" or tblPalletServiceCompany.ID in (select tblPalletServiceCompanyContact.PalletServiceCompanyID"+
											" from tblPalletServiceCompanyContact, tblContact where tblContact.ID = tblPalletServiceCompanyContact.ContactID and tblContact.Fax like '%"+escapeSql(this.palletServiceCompanyFaxNumber.getText())+"%'))";
			}
		}

		if (this.palletServiceCompanyEmailAddress.getText().equals("") == false)
		{
			if (whereClause == null)
			{
				// Same company-or-linked-contact pattern, applied to the EmailAddress columns.
				whereClause = " where (tblPalletServiceCompany.EmailAddress like '%"+escapeSql(this.palletServiceCompanyEmailAddress.getText())+"%'"+
											" or tblPalletServiceCompany.ID in (select tblPalletServiceCompanyContact.PalletServiceCompanyID"+
											" from tblPalletServiceCompanyContact, tblContact where tblContact.ID = tblPalletServiceCompanyContact.ContactID and tblContact.EmailAddress like '%"+escapeSql(this.palletServiceCompanyEmailAddress.getText())+"%'))";
			}
			else
			{
				whereClause += " and (tblPalletServiceCompany.EmailAddress like '%"+escapeSql(this.palletServiceCompanyEmailAddress.getText())+"%'"+
											" or tblPalletServiceCompany.ID in (select tblPalletServiceCompanyContact.PalletServiceCompanyID"+
											" from tblPalletServiceCompanyContact, tblContact where tblContact.ID = tblPalletServiceCompanyContact.ContactID and tblContact.EmailAddress like '%"+escapeSql(this.palletServiceCompanyEmailAddress.getText())+"%'))";
			}
		}

		// For example, a blank name, postcode "AB1" and email "x" give " where
		// tblPalletServiceCompany.AddressID in (... Postcode like '%AB1%') and
		// (tblPalletServiceCompany.EmailAddress like '%x%' or ...)". The leading space lets the
		// clause be appended directly to a query.
		return whereClause;
	}
}
