package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
* The parent may have methods 'actionSave', 'previousRecord' and 'nextRecord'.
*/

class NationalAccount
extends
	JPanel
{
	// Instance variables...
	private Object 				parent;					// The class that created this instance
	private JFrame				parentFrame;
	private boolean 			showNavigation;			// Include the previous and next navigation buttons
	private long				nationalAccountID;
	private JButton				previous					= new JButton(Images.upIcon);
	private JButton				next						= new JButton(Images.downIcon);
	private TextField			nationalAccountName			= new TextField(50);
	private AutoCompleteComboBox													
								headOfficeCustomer			= new AutoCompleteComboBox(new Vector<String>());		
	private AutoCompleteComboBox													
								accountManager				= new AutoCompleteComboBox(new Vector<String>());		
	private JCheckBox			active						= new JCheckBox("Active", false);				
	private TextArea			notes						= new TextArea(5, 5);
	private NationalAccountCustomers
								sites;
	/**
	 * True only after find() located a row or save() succeeded. It decides whether modified()
	 * reads the stored row.
	 */
	private boolean				foundNationalAccount		= false;
	/**
	 * Parallel to headOfficeCustomerNames: the same index gives a customer's ID and display name.
	 */
	private Vector<Integer> 	headOfficeCustomerIDs		= new Vector<Integer>();
	private Vector<String>		headOfficeCustomerNames		= new Vector<String>();
	/**
	 * Parallel to userNames: the same index gives a user's ID and display name.
	 */
	private Vector<String> 		userIDs						= new Vector<String>();
	private Vector<String>		userNames					= new Vector<String>();

	/**
	* Constructor
	*
	* @param parent The class that created this instance
	* @param parentFrame The creator's frame
	* @param showNavigation Show prev and next navigation buttons
	*/
	
	NationalAccount(
		Object	parent,
		JFrame	parentFrame,
		boolean	showNavigation)
	{


		//
		// Use parent constructor
		//

		super();	
	

		//
		// Remember parent and other items
		//

		this.parent = parent;
		this.parentFrame = parentFrame;
		this.showNavigation = showNavigation;
		
		
		//
		// Instantiate sites
		//
		
		sites = new NationalAccountCustomers(this, this.parentFrame);

		//
		// Setup panel
		//
		
		setupPanel();
	}
	

	/**
	* Setup panel
	*/
	
	private void setupPanel()
	{	
		
		//
		// Setup previous and next buttons
		//
		previous.setPreferredSize(new Dimension(22, 22));
		previous.setMaximumSize(new Dimension(22, 22));
		previous.setToolTipText("Previous record");
		previous.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						if (modified())
						{
							// Only YES saves. NO moves to the previous record without saving; CANCEL
							// or closing the dialog stays on this record. If the save throws, the
							// catch shows the message and the move is skipped.
							int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
							if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
								return;
							if (option == JOptionPane.YES_OPTION)
								actionSave();
						}
						previousRecord();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);

		next.setPreferredSize(new Dimension(22, 22));
		next.setMaximumSize(new Dimension(22, 22));
		next.setToolTipText("Next record");
		next.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						if (modified())
						{
							// Only YES saves. NO moves to the next record without saving; CANCEL
							// or closing the dialog stays on this record. If the save throws, the
							// move is skipped.
							int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
							if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
								return;
							if (option == JOptionPane.YES_OPTION)
								actionSave();
						}
						nextRecord();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		
		// Modify combo components
		
		headOfficeCustomer.setEditable(true);
		headOfficeCustomer.setBackground(Color.white);
		headOfficeCustomer.setStrict(true);
		headOfficeCustomer.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem());
				}
			}
		);
		headOfficeCustomer.addItemListener
		(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent ie)
				{	
					if (ie.getStateChange() == ItemEvent.SELECTED)
						getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem());
				}
			}
		);

		accountManager.setEditable(true);
		accountManager.setBackground(Color.white);
		accountManager.setStrict(true);
		
		// Tidy text components
		
		notes.setWrapStyleWord(true);
		notes.setLineWrap(true);

			
		//
		// Assemble navigation buttons
		//
		
		JPanel navigationPanel = new JPanel();
		
		navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		navigationPanel.add(previous);
		navigationPanel.add(next);
		navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
		

		//
		// Assemble labels for title fields
		//
		
		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// The label is padded with a leading space only when Params.opSystem is OS_MAC and
		// Params.applicationLF is MAC_LF.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			row0Panel.add(new JLabel(" Name:"));
		else
			row0Panel.add(new JLabel("Name:"));
		row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
	
		
		//
		// Assemble title fields and combos
		//
			
		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(nationalAccountName);
		if (showNavigation)
			row1Panel.add(navigationPanel);

		//
		// Assemble labels for title fields
		//
		
		JPanel row2Panel = new JPanel();
		row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// The spacer label differs under the same Params condition. It pushes "Account manager:"
		// toward the second combo in the row below.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			row2Panel.add(new JLabel(" Head office customer:"));
			row2Panel.add(new JLabel("                                                                                                                        "));
			row2Panel.add(new JLabel("Account manager:"));
		}
		else
		{
			row2Panel.add(new JLabel("Head office customer:"));
			row2Panel.add(new JLabel("                                                                                                                                                                  "));
			row2Panel.add(new JLabel("Account manager:"));
		}
		row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
	
		
		//
		// Assemble title fields and combos
		//
			
		JPanel row3Panel = new JPanel();
		row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row3Panel.add(headOfficeCustomer);
		row3Panel.add(accountManager);
		row3Panel.add(new JLabel("     "));
		row3Panel.add(active);
			

		//
		// Title
		//
		
		Box titleBox1 = Box.createVerticalBox();
		titleBox1.add(row0Panel);
		titleBox1.add(Box.createVerticalStrut(2));
		titleBox1.add(row1Panel);
		titleBox1.add(Box.createVerticalStrut(5));
		titleBox1.add(row2Panel);
		titleBox1.add(Box.createVerticalStrut(2));
		titleBox1.add(row3Panel);
		titleBox1.add(Box.createVerticalStrut(5));
		
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.add(titleBox1);
			

		//
		// Details
		//
		
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(titlePanel, BorderLayout.NORTH);


		//
		// Notes
		//
		
		JPanel notesPanel = new JPanel();
		notesPanel.setLayout(new BorderLayout(0, 0));
		notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);	
		notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));


		//
		// National account panels
		//
		
		JTabbedPane nationalAccountPane = new JTabbedPane();
		nationalAccountPane.add("Sites", sites);
		nationalAccountPane.add("Notes", notesPanel);


		//
		// Top panel
		//
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(detailsPanel, BorderLayout.NORTH);
		topPanel.add(nationalAccountPane, BorderLayout.CENTER);
				
		//
		// Assemble top and bottom panels
		//
		
		setLayout(new BorderLayout(0, 10));
		add(topPanel, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}


	/**
	* Get a particular head office customer's name for a given ID
	*
	* @param headOfficeCustomerID The ID of the head office customer
	* @return The head office customer name
	*/
	
	private String getHeadOfficeCustomerName(
		int	headOfficeCustomerID)
	{
		
		//
		// Determine index and name
		//
		String headOfficeCustomerName = null;
		// Returns null when the ID is not in the list. That happens for a customer whose name came
		// back null or who is no longer HeadOffice = 'T'.
		int i = headOfficeCustomerIDs.indexOf(new Integer(headOfficeCustomerID));
		if (i >= 0)
			headOfficeCustomerName = headOfficeCustomerNames.elementAt(i);
		return headOfficeCustomerName;
	}


	/**
	* Get a particular head office customer's ID for a given name
	*
	* @param headOfficeCustomerName The name of the head office customer
	* @return The head office customer ID
	*/
	
	private int getHeadOfficeCustomerID(
		String headOfficeCustomerName)
	{
		
		//
		// Determine index and id
		//
		Integer headOfficeCustomerID = new Integer(0);
		// An unknown name, or null, yields 0, the same as the blank entry. When names are
		// duplicated, indexOf returns the first match, so its ID is used.
		int i = headOfficeCustomerNames.indexOf(headOfficeCustomerName);
		if (i >= 0)
			headOfficeCustomerID = headOfficeCustomerIDs.elementAt(i);
		return headOfficeCustomerID;
	}

	
	/**
	* Get head office customers for display in list
	*/
	
	private void getHeadOfficeCustomers()
	throws
		Exception
	{

		//
		// Clear vectors etc
		//
		
		headOfficeCustomerIDs.removeAllElements();
		headOfficeCustomerNames.removeAllElements();
		// Index 0 of both head office vectors is a blank entry with ID 0. clear() selects it,
		// checkMand() treats it as "nothing chosen", and getHeadOfficeCustomerID returns 0 for it.
		// Save then skips the tblCustomer flag update. The two vectors must stay the same length
		// so that one index pairs an ID with its name.
		headOfficeCustomerIDs.addElement(new Integer(0));
		headOfficeCustomerNames.addElement("");
		
		//
		// Get all records in tblCustomer
		//
		
		String	query = " select tblCustomer.ID," +
						"	 tblCustomer.TradingName," +
						"        tblAddress.Line1," +
						"        tblAddress.Line2," +
						"        tblAddress.Line3," +
						"        tblAddress.Town," +
						"        tblAddress.County," +
						"        tblAddress.Postcode," +
						"        tblAddress.Country" +
						" from   tblCustomer" +
						" left join tblAddress on" +
						"     tblAddress.ID = tblCustomer.AddressID" +
						" where  tblCustomer.HeadOffice = 'T'" +
						" order by tblCustomer.TradingName";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				int headOfficeCustomerID = resultSet.getInt(1);
				String headOfficeCustomerName = resultSet.getString(2);
				String addressLine1 = resultSet.getString(3);
				String addressLine2 = resultSet.getString(4);
				String addressLine3 = resultSet.getString(5);
				String addressTown = resultSet.getString(6);
				String addressCounty = resultSet.getString(7);
				String addressPostcode = resultSet.getString(8);
				String addressCountry = resultSet.getString(9);
				// Rows with a null trading name are left out entirely, so their IDs can never be
				// selected.
				if (headOfficeCustomerName != null)
				{
					// The displayed name combines the trimmed trading name with address line 1,
					// town and postcode. Two customers with the same trading name can therefore be
					// told apart in the combo.
					headOfficeCustomerName = Params.getCustomerName(headOfficeCustomerName.trim(), addressLine1, addressTown, addressPostcode);
					headOfficeCustomerIDs.addElement(new Integer(headOfficeCustomerID));
					headOfficeCustomerNames.addElement(headOfficeCustomerName);
				}
			}
			resultSet.close();
		} 
		catch (SQLException ex) 
		{
			throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		headOfficeCustomer.setDataList(headOfficeCustomerNames);
		// The head office combo is fixed at 600 wide. The row 2 spacer label is sized against this
		// width.
		headOfficeCustomer.setPreferredSize(new Dimension(600, 20));
	}


	/**
	* Get a particular user's name for a given ID
	*
	* @param userID The ID of the user
	* @return The user name
	*/
	
	private String getUserName(
		String userID)
	{
		
		//
		// Determine index and name
		//
		String userName = "";
		if (userID == null)
			userID = "";
		int i = userIDs.indexOf(userID);
		if (i >= 0)
			userName = userNames.elementAt(i);
		return userName;
	}


	/**
	* Get a particular user's ID for a given name
	*
	* @param userName The name of the user
	* @return The user ID
	*/
	
	private String getUserID(
		String userName)
	{
		
		//
		// Determine index and id
		//
		String userID = "";
		if (userName == null)
			userName = "";
		int i = userNames.indexOf(userName);
		if (i >= 0)
			userID = userIDs.elementAt(i);
		return userID;
	}


	/**
	* Get users and their names for the combos
	*/
	
	private void getUsers()
	throws
		Exception
	{

		//
		// Clear vectors etc
		//
		
		userIDs.removeAllElements();
		userNames.removeAllElements();
		// Index 0 is a blank user with a blank ID, so getUserID("") gives "". That matches the ""
		// that modified() substitutes for a null AccountManager, so an empty selection and a NULL
		// column compare equal.
		userIDs.addElement("");
		userNames.addElement("");
		
		//
		// Get all records in tblUser
		//
		
		String	query = " select UserID," +
						"	 UserName" +
						" from	 tblUser" +
						" order by UserName";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				String userID = resultSet.getString(1);
				String userName = resultSet.getString(2);
				if (userID != null)
					userID = userID.trim();
				if (userName != null)
					userName = userName.trim();
				// A user with no name is listed under their ID, so every row still shows text in
				// the combo. The name and ID vectors grow together, keeping the indices paired.
				if ((userName == null || userName.equals("")) &&
					userID != null)
					userName = userID;
				// Two users sharing a name: the second is listed with its ID, so it can be chosen.
				if (userNames.contains(userName))
					userName += " (" + userID + ")";
				userIDs.addElement(userID);
				userNames.addElement(userName);
			}
			resultSet.close();
		} 
		catch (SQLException ex) 
		{
			throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		accountManager.setDataList(userNames);
		// The account manager combo is fixed at 200 wide, next to the 600-wide head office combo.
		accountManager.setPreferredSize(new Dimension(200, 20));
	}

	
	/**
	* Invoke the actionSave method from the parent
	*/
	
	private void actionSave()
	throws
		Exception
	{
		try
		{

			//
			// Get the actionSave method from the parent and run it
			//
			
			Class [] parameterTypes = null;
			Object [] arguments = null;
			// getMethod finds only public methods. The parent must declare a public no-argument
			// actionSave, or NoSuchMethodException reaches the button's error dialog.
			Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
			actionSaveMethod.invoke(parent, arguments);
			return;
		}
		catch (NoSuchMethodException e)
		{
			throw e;
		}
		catch (IllegalAccessException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the reflective wrapper, so the parent's own exception message is what the
			// user sees.
			throw (Exception)e.getCause();
		}
	}

	
	/**
	* Invoke the previousRecord method from the parent
	*/
	
	private void previousRecord()
	throws
		Exception
	{
		try
		{

			//
			// Get the previousRecord method from the parent and run it
			//
			
			Class [] parameterTypes = null;
			Object [] arguments = null;
			// The parent must declare a public no-argument previousRecord.
			Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
			previousRecordMethod.invoke(parent, arguments);
			return;
		}
		catch (NoSuchMethodException e)
		{
			throw e;
		}
		catch (IllegalAccessException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw (Exception)e.getCause();
		}
	}


	/**
	* Invoke the nextRecord method from the parent
	*/
	
	private void nextRecord()
	throws
		Exception
	{
		try
		{

			//
			// Get the nextRecord method from the parent and run it
			//
			
			Class [] parameterTypes = null;
			Object [] arguments = null;
			// The parent must declare a public no-argument nextRecord.
			Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
			nextRecordMethod.invoke(parent, arguments);
			return;
		}
		catch (NoSuchMethodException e)
		{
			throw e;
		}
		catch (IllegalAccessException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw (Exception)e.getCause();
		}
	}


	/**
	* Check mandatory fields
	*/
	
	public void checkMand()
	throws
		Exception
	{
		if (nationalAccountName.getText().equals(""))
		{
			nationalAccountName.requestFocus();
			throw new Exception("Enter a national account name");
		}
		// Index 0 is the blank placeholder added in getHeadOfficeCustomers.
		if (headOfficeCustomer.getSelectedIndex() == 0)
		{
			headOfficeCustomer.requestFocus();
			throw new Exception("Select a head office customer");
		}
	}


	/**
	* Initialise the panel
	*/

	public void init()
	{
		sites.init();
		try
		{
			// Both lists load before clear() selects index 0 in each combo. clear() still runs if
			// loading fails.
			getHeadOfficeCustomers();
			getUsers();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		clear();
		nationalAccountName.requestFocus();
	}

	
	/**
	* Clear the fields on the panel
	*/

	public void clear()
	{
		// ID 0 and foundNationalAccount false make modified() compare against blanks. They also
		// make save() look for a row with ID 0 before choosing between insert and update.
		nationalAccountID = 0;
		previous.setEnabled(false);
		next.setEnabled(false);
		nationalAccountName.setText("");
		headOfficeCustomer.setSelectedIndex(0);
		accountManager.setSelectedIndex(0);
		active.setSelected(false);
		notes.setText("");
		sites.clear();
		foundNationalAccount = false;
		nationalAccountName.requestFocus();
	}


	/**
	* Retrieve a given national account
	*
	* @param nationalAccountID The ID of the national account being edited
	* @param enablePrevious Enable the previous button
	* @param enableNext Enable the next button
	*/

	public void find(
		long 	nationalAccountID,
		boolean enablePrevious,
		boolean enableNext)
	throws
		Exception
	{
		
		//
		// Clear the panel
		//
		
		clear();

		
		//
		// Setup various stuff
		//
		
		this.nationalAccountID = nationalAccountID;
		// Set after clear(), which disables both buttons. Setting them earlier would be
		// overwritten.
		previous.setEnabled(enablePrevious);
		next.setEnabled(enableNext);


		//
		// Find panel details
		//
		
		find();
	}


	/**
	* Retrieve national account details for the current nationalAccountID
	*/

	public void find()
	throws
		Exception
	{

		//
		// Initialise
		//
		
		foundNationalAccount = false;

		
		//
		// Get a record in tblNationalAccount
		//
		
		String	query = " select Name," +
						"	 HOCustomerID," +
						"	 AccountManager," +
						"	 Active," +
						"	 Notes" +
						" from	 tblNationalAccount" +
						" where	 ID = " + nationalAccountID;
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			// With no matching row, the panel stays cleared, foundNationalAccount stays false and
			// the sites are not loaded.
			if (resultSet.next())
			{
				nationalAccountName.setText(resultSet.getString(1));
				int headOfficeCustomerID = resultSet.getInt(2);
				String accountManagerUserID = resultSet.getString(3);
				String active = resultSet.getString(4);
				notes.setText(resultSet.getString(5));
				if (!nationalAccountName.getText().equals(""))
					nationalAccountName.setText(nationalAccountName.getText().trim());
				if (accountManagerUserID != null)
					accountManagerUserID = accountManagerUserID.trim();
				else
					accountManagerUserID = "";
				if (!notes.getText().equals(""))
					notes.setText(notes.getText().trim());
				headOfficeCustomer.setSelectedItem(getHeadOfficeCustomerName(headOfficeCustomerID));
				accountManager.setSelectedItem(getUserName(accountManagerUserID));
				// Moves the caret to 0, so the start of a long head office name is shown in the
				// editor.
				headOfficeCustomer.getAutoTextFieldEditor().setCaretPosition(0);
				// Any value other than "T", including NULL, leaves the box unticked as clear() set
				// it.
				if (active != null &&
					active.equals("T"))
					this.active.setSelected(true);
				foundNationalAccount = true;
			}
			resultSet.close();
		} 
		catch (SQLException ex) 
		{
			throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		
		//
		// Now get national account sites
		//
		
		if (foundNationalAccount)
		{
			try
			{
				sites.find(nationalAccountID);
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		nationalAccountName.requestFocus();
	}


	/**
	* Add the National Account
	*/

	public void add()
	{
	}


	/**
	* Save this National Account
	*
	* @return The ID of the national account
	*/

	public long save()
	throws
		Exception
	{
		boolean insert = true;
		
		
		//
		// Check mandatory fields
		//
		
		try
		{
			checkMand();
		}
		catch (Exception me)
		{
			throw me;
		}
		
		
		//
		// See if this is a new national account
		//
		
		String select = "select 0 from tblNationalAccount where ID = " + nationalAccountID;
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", select);
			// An existing row with this ID means update. Otherwise a new ID is taken from
			// IDGenerator and a row is inserted.
			if (resultSet.next())
				insert = false;
			resultSet.close();
		} 
		catch (SQLException ex) 
		{
			throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}


		//
		// Set values for save
		//
		
		String nationalAccountName = null;
		String accountManager = null;
		// Each value is built as a ready SQL literal with its quotes. One left null is
		// concatenated by Java as the word null, which the database reads as NULL. For example,
		// empty notes with Active unticked end the insert with "..., 'F', null)".
		String active = "'F'";
		String notes = null;


		if (!this.nationalAccountName.getText().equals(""))
			nationalAccountName = "'" + StringManager.SQLStringFormat(this.nationalAccountName.getText()) + "'";
		// The blank entry at index 0 leaves accountManager null, stored as NULL.
		if (this.accountManager.getSelectedIndex() > 0)
			accountManager = getUserID((String)this.accountManager.getSelectedItem());
		if (accountManager != null)
			accountManager = "'" + StringManager.SQLStringFormat(accountManager) + "'";
		if (!this.notes.getText().equals(""))
			notes = "'" + StringManager.SQLStringFormat(this.notes.getText()) + "'";
		if (this.active.isSelected())
			active = "'T'";


		//
		// Actually do the save
		//
		
		String saveStatement = "";
		if (insert)
		{
			
			//
			// Use IDGenerator to get next ID for national account
			//
			
			try
			{
				// nationalAccountID takes the new ID before the insert runs. If the insert then
				// fails, the database is rolled back but the field keeps the new value.
				nationalAccountID = IDGenerator.getID("tblNationalAccount", "ID");
			}
			catch (Exception ex)
			{
				throw ex;
			}	
			saveStatement = " insert into tblNationalAccount" +
							"	(ID," +
							"	 Name," +
							"	 HOCustomerID," +
							"	 AccountManager," +
							"    Active," +
							"    Notes)" +
							" values" +
							" (" + nationalAccountID + "," +
							nationalAccountName + "," + 
							getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()) + "," + 
							accountManager + "," + 
							active + "," + 
							notes + ")";		}
		else
		{
			saveStatement = " update tblNationalAccount" +
							" set    Name = " + nationalAccountName +
							",	     HOCustomerID = " + getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()) +
							",	     AccountManager = " + accountManager +
							",        Active = " + active +
							",        Notes = " + notes + 
							" where  ID = " + nationalAccountID;
		}
		
			
		//
		// Update national account
		//
		
		try
		{
			// The account row and the tblCustomer flag are committed together. Any exception in
			// this block rolls both back.
			DatabaseManager.executeUpdate("db_statement", saveStatement);
			
			
			//
			// Set head office customer to national account
			//
			
			if (getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()) != 0)
			{
				saveStatement = " update tblCustomer" +
								" set    NationalAccount = 'T'" +
								" where  HOCustomerID = " + getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()) +
								" or     ID = " + getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem());
				DatabaseManager.executeUpdate("db_statement", saveStatement);
			}
			
			
			//
			// All done!
			//

			DatabaseManager.commit("db");
		}
		catch (SQLException ex)
		{
			try
			{
				DatabaseManager.rollback("db");
			}
			catch (Exception e)
			{
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try
			{
				DatabaseManager.rollback("db");
			}
			catch (Exception e)
			{
			}
			throw ex;
		}
		// From here on modified() compares against the row just written.
		foundNationalAccount = true;
		return nationalAccountID;
	}

	
	/**
	* Check if fields are modified.
	*
	* @return Flag if fields have been modified
	*/

	public boolean modified()
	{
		boolean modifiedFlag = false;
		
		//
		// Found record?
		//
		
		String nationalAccountName = "";
		int headOfficeCustomerID = 0;
		String accountManager = "";
		boolean active = false;
		String notes = "";
		// With no record found, the fields are compared with blank defaults. Typing only a name on
		// a cleared panel therefore counts as a change.
		if (foundNationalAccount)
		{

			//
			// Get a record in tblNationalAccount
			//
			
			String	query = " select Name," +
							"	     HOCustomerID," +
							"        AccountManager," +
							"        Active," +
							"        Notes" +
							" from   tblNationalAccount" +
							" where  ID = " + nationalAccountID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
				{
					nationalAccountName = resultSet.getString(1);
					headOfficeCustomerID = resultSet.getInt(2);
					accountManager = resultSet.getString(3);
					String activeStr = resultSet.getString(4);
					notes = resultSet.getString(5);
					if (nationalAccountName != null)
						nationalAccountName = nationalAccountName.trim();
					else
						nationalAccountName = "";
					if (accountManager != null)
						accountManager = accountManager.trim();
					else
						accountManager = "";
					if (notes != null)
						notes = notes.trim();
					else
						notes = "";
					if (activeStr != null && activeStr.equals("T"))
						active = true;
				}
				resultSet.close();
			} 
			catch (Exception ex) 
			{
				// Any failure while reading the stored row reports "modified", so the navigation
				// buttons offer to save before moving on.
				return true;
			}
		}
		
			
		//
		// Check fields
		//
		
		if (!nationalAccountName.equals(this.nationalAccountName.getText().trim()))
			modifiedFlag = true;
		// getInt returns 0 for a NULL HOCustomerID. That equals the ID of the blank placeholder,
		// so a stored NULL and an empty selection compare equal.
		if (headOfficeCustomerID != getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()))
			modifiedFlag = true;
		// getUserID maps the selected name back through the user vectors. getUsers lists a shared
		// display name with its ID, so each name maps to one ID.
		if (!accountManager.equals(getUserID((String)this.accountManager.getSelectedItem())))
			modifiedFlag = true;
		if (active != this.active.isSelected())
			modifiedFlag = true;
		if (!notes.equals(this.notes.getText().trim()))
			modifiedFlag = true;


		//
		// Check sites
		//
		
		if (sites.modified())
			modifiedFlag = true;

		return modifiedFlag;
	}

	
	/**
	* Listener requests
	*
	* @param l The listener
	*/

	public void addKeyListener(
		KeyListener l)
	{
		// Replaces JPanel's own registration. The listener goes on each input field and the sites
		// panel, so keys typed in any of them reach it.
		nationalAccountName.addKeyListener(l);
		headOfficeCustomer.addKeyListener(l);
		accountManager.addKeyListener(l);
		active.addKeyListener(l);
		notes.addKeyListener(l);
		sites.addKeyListener(l);
	}


	/**
	* Delete a National Account
	*
	* @param nationalAccountID The ID of the national account being deleted
	*/

	public static void deleteNationalAccount(
		long nationalAccountID)
	throws
		Exception
	{
		String query = "";
		String delete = "";
		String nationalAccountName = "";
		long headOfficeCustomerID = 0;
		
		//
		// Get head office customer before we delete...
		//
		
		try
		{
			// Read before the delete, because the head office ID is needed to reset the flag and
			// the row will be gone afterwards.
			query = " select Name," +
					"        HOCustomerID" +
					" from   tblNationalAccount" +
					" where  ID = " + nationalAccountID;
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				nationalAccountName = resultSet.getString(1);
				// getLong gives 0 for NULL, and the value stays 0 when no row exists. Either way
				// the flag reset is skipped.
				headOfficeCustomerID = resultSet.getLong(2);
				if (nationalAccountName != null)
					nationalAccountName = nationalAccountName.trim();
			}
			resultSet.close();
			
			
			//
			// Unset the head office customer's national account flag
			//
			
			if (headOfficeCustomerID != 0)
			{
				String saveStatement = " update tblCustomer" +
									" set    NationalAccount = 'F'" +
									" where  HOCustomerID = " + headOfficeCustomerID +
									" or     ID = " + headOfficeCustomerID;

				//
				// Update head office customer
				//

				try
				{
					// This runs inside the outer try. If the delete fails, the flag reset is
					// rolled back with it.
					DatabaseManager.executeUpdate("db_statement", saveStatement);
				}
				catch (SQLException ex) 
				{
					throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}
			
			//
			// Delete tblNationalAccount record
			//
			
			delete = " delete from tblNationalAccount" +
					 " where  ID = " + nationalAccountID;
			// The delete runs after the flag reset, so both fall inside the one commit.
			DatabaseManager.executeUpdate("db_statement", delete);


			//
			// Tidy up
			//
			
			DatabaseManager.commit("db");
		}
		catch (SQLException ex)
		{
			try
			{
				DatabaseManager.rollback("db");
			}
			catch (Exception e)
			{
			}
			throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try
			{
				DatabaseManager.rollback("db");
			}
			catch (Exception e)
			{
			}
			throw ex;
		}
	}

	
	/**
	* Make sure focus goes back to this panel
	*/
	
	public void dialogClosed()
	{
		requestFocus();
	}


	/**
	* Return the name of the national account
	*
	* @return The national account name
	*/

	public String getNationalAccountName()
	{
		return nationalAccountName.getText();
	}


	/**
	* Return the head office customer
	*
	* @return The head office customer name
	*/

	public String getHeadOffice()
	{
		return (String)headOfficeCustomer.getSelectedItem();
	}


	/**
	* Return the account manager
	*
	* @return The account manager name
	*/

	public String getAccountManager()
	{
		return (String)accountManager.getSelectedItem();
	}
}
