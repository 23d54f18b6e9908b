/*
 * Maintains system users in tblUser and their SMTP settings in tblUserEmail from one screen. find
 * lists the users matching the filter and selects the first row; the list's selection listener
 * calls userSelected, which offers to save unsaved changes before showUser loads the chosen user
 * into the Details and Email tabs and hands the ID to AccessRights. The selecting flag marks
 * selection changes the code makes itself so the listener ignores them. storedValues is a snapshot
 * of the fields taken after each clear, load, add and save, and modified compares the current
 * fields with it.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Title:		UserDetails
 * Description:	System users: the users found by the filter are listed, and the selected one is
 *				shown in three tabs: the user (tblUser, password held as Crypto.encrypt gives
 *				it), the SMTP settings SendEmail uses (tblUserEmail) and the access rights
 *				(AccessRights, with the users whose tasks the user may see). AccessRights commits
 *				the save of all three.
 */
class UserDetails extends JPanel implements ApplicationScreenInterface
{
	// Filter
	private TextField filterUserID = new TextField(10);
	/**
	 * Both filter fields feed UsersModel.executeQuery: the user ID as a prefix, the name as a
	 * substring.
	 */
	private TextField filterUserName = new TextField(20);

	// User list
	private UsersModel usersModel = new UsersModel();
	private JTable usersTable = new JTable(usersModel);
	private JScrollPane usersTableScrollPane = new JScrollPane(usersTable);

	// User details
	private TextField userID = new TextField(10);
	private TextField userName = new TextField(30);
	private JPasswordField password = new JPasswordField(15);
	private JPasswordField confirmPassword = new JPasswordField(15);
	private TextField emailAddress = new TextField(30);
	/**
	 * The line manager is kept as free text and offered from the names in tblUser.
	 */
	private AutoCompleteComboBox lineManager = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox userType = new AutoCompleteComboBox(new Vector<String>());
	/**
	 * userTypeIDs and userTypeNames run in parallel with the userType combo's items by index;
	 * getUserTypes puts a blank name with ID 0 at index 0.
	 */
	private Vector<Integer> userTypeIDs = new Vector<Integer>();
	private Vector<String> userTypeNames = new Vector<String>();

	// Email settings
	private TextField smtpEmailAddress = new TextField(30);
	private TextField smtpEmailName = new TextField(30);
	private TextField smtpHostname = new TextField(30);
	private TextField smtpPort = new TextField(6);
	private JCheckBox smtpRequiresTLS = new JCheckBox("", false);
	private JCheckBox smtpRequiresSSL = new JCheckBox("", false);
	private JCheckBox smtpRequiresAuthentication = new JCheckBox("", false);
	private TextField smtpUsername = new TextField(30);
	private JPasswordField smtpPassword = new JPasswordField(15);
	private TextField smtpBCCEmailAddress = new TextField(30);
	private TextArea smtpEmailSignature = new TextArea(5, 40);

	/**
	 * AccessRights loads through find(userID) and saves, committing the whole save, through
	 * save(userID).
	 */
	private AccessRights accessRights = new AccessRights();
	private JTabbedPane userPane = new JTabbedPane();

	// The user shown (null for none) and whether it is a new one not saved yet
	private String currentUserID = null;
	private boolean newUser = false;
	/**
	 * What getValues returned at the last clear, load, add or save.
	 */
	private Vector<Object> storedValues = new Vector<Object>();
	// Set while the program itself changes the list selection
	private boolean selecting = false;

	UserDetails()
	{
		usersTable.setPreferredScrollableViewportSize(new Dimension(600, 120));
		usersTable.setShowHorizontalLines(false);
		usersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setColumnCells();
		usersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Only the final event of a selection change reaches userSelected, so dragging
				// across rows loads one user.
				if (!e.getValueIsAdjusting()) userSelected();
			}
		});

		lineManager.setEditable(true);
		lineManager.setBackground(Color.white);
		lineManager.setFont(lineManager.getFont().deriveFont(Font.PLAIN));
		userType.setEditable(true);
		userType.setBackground(Color.white);
		userType.setFont(userType.getFont().deriveFont(Font.PLAIN));
		userType.setStrict(true);

		userPane.add("Details", setupPanel(
				new String[] {"User ID: ", "Name: ", "Password: ", "Confirm password: ", "Email address: ", "Line manager: ", "User type: "},
				new JComponent[] {userID, userName, password, confirmPassword, emailAddress, lineManager, userType}));
		JScrollPane signaturePane = new JScrollPane(smtpEmailSignature);
		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new BorderLayout(0, 5));
		emailPanel.add(setupPanel(
				new String[] {"Email address: ", "Email name: ", "SMTP server: ", "Port: ", "Requires TLS: ", "Requires SSL: ",
							  "Requires authentication: ", "Username: ", "Password: ", "BCC email address: "},
				new JComponent[] {smtpEmailAddress, smtpEmailName, smtpHostname, smtpPort, smtpRequiresTLS, smtpRequiresSSL,
								  smtpRequiresAuthentication, smtpUsername, smtpPassword, smtpBCCEmailAddress}), BorderLayout.NORTH);
		JPanel signaturePanel = new JPanel();
		signaturePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		signaturePanel.add(new JLabel("Signature: "));
		signaturePanel.add(signaturePane);
		signaturePanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		emailPanel.add(signaturePanel, BorderLayout.CENTER);
		userPane.add("Email", emailPanel);
		accessRights.setBorder(new EmptyBorder(5, 5, 5, 5));
		userPane.add("Access Rights", accessRights);

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterPanel.add(new JLabel("User ID: "));
		filterPanel.add(filterUserID);
		filterPanel.add(Box.createHorizontalStrut(10));
		filterPanel.add(new JLabel("Name: "));
		filterPanel.add(filterUserName);

		Box workBox = Box.createVerticalBox();
		workBox.add(Box.createVerticalStrut(20));
		workBox.add(filterPanel);
		workBox.add(Box.createVerticalStrut(5));
		workBox.add(usersTableScrollPane);
		workBox.add(Box.createVerticalStrut(10));
		workBox.add(userPane);
		add(workBox);

		// Until a user is shown or added, the ID field is read-only.
		setDetailsEditable(false);
	}

	private JPanel setupPanel(String[] labels, JComponent[] fields)
	{
		// One grid for labels and fields, so each label stays level with its field.
		JPanel gridPanel = new JPanel();
		gridPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 0, 3, 0);
		for (int i = 0; i < labels.length; i++)
		{
			constraints.gridy = i;
			constraints.gridx = 0;
			gridPanel.add(new JLabel(labels[i]), constraints);
			constraints.gridx = 1;
			gridPanel.add(fields[i], constraints);
		}
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(gridPanel);
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		return panel;
	}

	private void setColumnCells()
	{
		// The tooltip and centring go on the header's shared default renderer, and only when it is
		// a DefaultTableCellRenderer.
		TableCellRenderer headerRenderer = usersTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer)
		{
			((DefaultTableCellRenderer) headerRenderer).setToolTipText("System users");
			((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}
		String[] toolTips = {"User ID", "Name", "User type", "Line manager"};
		// Column renderers are lost whenever the model fires fireTableChanged(null), because
		// JTable rebuilds its columns then; each such path calls this again.
		for (int i = 0; i < toolTips.length; i++)
		{
			MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
			renderer.setToolTipText(toolTips[i]);
			renderer.setHorizontalAlignment(JLabel.LEFT);
			usersTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
	}

	// The user ID can be typed only for a new user
	private void setDetailsEditable(boolean editable)
	{
		userID.setEditable(editable && newUser);
	}

	private void getUserTypes() throws Exception
	{
		// Both lists are rebuilt on every init, so user types added elsewhere appear when the
		// screen is opened again.
		userTypeIDs.removeAllElements();
		userTypeNames.removeAllElements();
		userTypeIDs.addElement(new Integer(0));
		userTypeNames.addElement("");
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select ID, Name from tblUserType order by Name");
			while (resultSet.next())
			{
				userTypeIDs.addElement(new Integer(resultSet.getInt(1)));
				userTypeNames.addElement(text(resultSet.getString(2)));
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		userType.setDataList(userTypeNames);
		// At least 150 pixels wide, 20 high.
		userType.setPreferredSize(new Dimension(Math.max((int) userType.getPreferredSize().getWidth(), 150), 20));
	}

	// Line managers are chosen from the users' names, or typed
	private void getLineManagers() throws Exception
	{
		Vector<String> userNames = new Vector<String>();
		userNames.addElement("");
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select UserName from tblUser order by UserName");
			while (resultSet.next())
			{
				String name = text(resultSet.getString(1));
				// A name held by several users is offered once.
				if (!userNames.contains(name)) userNames.addElement(name);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		lineManager.setDataList(userNames);
		// At least 200 pixels wide, 20 high.
		lineManager.setPreferredSize(new Dimension(Math.max((int) lineManager.getPreferredSize().getWidth(), 200), 20));
	}

	public void init()
	{
		try
		{
			// If getUserTypes fails, getLineManagers is skipped; the error is shown and the screen
			// still loads access rights and the list.
			getUserTypes();
			getLineManagers();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		accessRights.init();
		userPane.setSelectedIndex(0);
		// find runs last so the first user is shown with the type and manager lists already
		// filled.
		find();
		filterUserID.requestFocus();
	}

	public void clearFilter()
	{
		filterUserID.setText("");
		filterUserName.setText("");
	}

	public void clear()
	{
		// Emptying the model changes the selection; selecting keeps userSelected from reacting.
		selecting = true;
		usersModel.clear();
		selecting = false;
		setColumnCells();
		clearDetails();
	}

	private void clearDetails()
	{
		// With currentUserID null and newUser false, modified returns false, so nothing shown
		// counts as unsaved.
		currentUserID = null;
		newUser = false;
		userID.setText("");
		userName.setText("");
		password.setText("");
		confirmPassword.setText("");
		emailAddress.setText("");
		lineManager.setSelectedItem("");
		// Index 0 is the blank type; the guard covers a combo that getUserTypes never filled.
		if (userType.getItemCount() > 0) userType.setSelectedIndex(0);
		smtpEmailAddress.setText("");
		smtpEmailName.setText("");
		smtpHostname.setText("");
		smtpPort.setText("");
		smtpRequiresTLS.setSelected(false);
		smtpRequiresSSL.setSelected(false);
		smtpRequiresAuthentication.setSelected(false);
		smtpUsername.setText("");
		smtpPassword.setText("");
		smtpBCCEmailAddress.setText("");
		smtpEmailSignature.setText("");
		accessRights.clear();
		setDetailsEditable(false);
		// The snapshot of empty fields, so the cleared screen is not modified.
		storedValues = getValues();
	}

	// List the users matching the filter and show the first
	public void find()
	{
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Details are cleared before the query without consulting modified, so a failed query
		// leaves no earlier user on screen.
		clearDetails();
		// executeQuery fires fireTableChanged(null), which clears the selection; selecting keeps
		// that from calling showUser.
		selecting = true;
		try
		{
			usersModel.executeQuery();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		selecting = false;
		setColumnCells();
		// With rows, selecting row 0 after selecting is reset fires the listener, and userSelected
		// shows the first user; with none, the details stay cleared.
		if (usersModel.getRowCount() < 1)
		{
			Params.navigation.setStatus("No matching entries found");
		}
		else
		{
			usersTable.setRowSelectionInterval(0, 0);
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}

	// A user chosen in the list: unsaved changes are dealt with first
	private void userSelected()
	{
		if (selecting) return;
		int row = usersTable.getSelectedRow();
		// clearSelection fires with no selected row, which lands here.
		if (row < 0) return;
		String selectedUserID = (String) usersModel.getValueAt(row, 0);
		// Choosing the user already shown reloads nothing.
		if (selectedUserID.equals(currentUserID) && !newUser) return;

		// If the fields differ from the snapshot and Params.navigation.saveModifications() returns
		// false, the list goes back to the user shown.
		if (modified() && !Params.navigation.saveModifications())
		{
			// Stay on the user shown
			selecting = true;
			usersTable.clearSelection();
			// For a new user not yet saved currentUserID is null, indexOf gives -1, and the list
			// is left with no selection.
			int currentRow = usersModel.indexOf(currentUserID);
			if (currentRow >= 0) usersTable.setRowSelectionInterval(currentRow, currentRow);
			selecting = false;
			return;
		}
		showUser(selectedUserID);
	}

	private void showUser(String userID)
	{
		// clearDetails sets currentUserID to null; it is set again only after both queries
		// succeed, so on an SQL error the screen shows no user.
		clearDetails();
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select UserName, EmailAddress, LineManager, UserTypeID from tblUser where UserID = ?");
			statement.setString(1, userID);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next())
			{
				userName.setText(text(resultSet.getString(1)));
				emailAddress.setText(text(resultSet.getString(2)));
				lineManager.setSelectedItem(text(resultSet.getString(3)));
				// A type ID not in userTypeIDs gives -1 and ID 0 gives 0; both select the blank
				// entry at index 0.
				int index = userTypeIDs.indexOf(new Integer(resultSet.getInt(4)));
				userType.setSelectedIndex(Math.max(index, 0));
			}
			resultSet.close();
			statement.close();

			// A user with no tblUserEmail row keeps the cleared email fields; save then inserts
			// the row.
			statement = DatabaseManager.prepareStatement("db",
					" select SMTPEmailAddress, SMTPEmailName, SMTPHostname, SMTPPort, SMTPRequiresTLS, SMTPRequiresSSL," +
					"        SMTPRequiresAuthentication, SMTPUsername, SMTPPassword, SMTPBCCEmailAddress, SMTPEmailSignature" +
					" from   tblUserEmail where UserID = ?");
			statement.setString(1, userID);
			resultSet = statement.executeQuery();
			if (resultSet.next())
			{
				smtpEmailAddress.setText(text(resultSet.getString(1)));
				smtpEmailName.setText(text(resultSet.getString(2)));
				smtpHostname.setText(text(resultSet.getString(3)));
				smtpPort.setText(text(resultSet.getString(4)));
				// Flags are stored as "T" or "F"; any other value, null included, shows unticked.
				smtpRequiresTLS.setSelected("T".equals(text(resultSet.getString(5))));
				smtpRequiresSSL.setSelected("T".equals(text(resultSet.getString(6))));
				smtpRequiresAuthentication.setSelected("T".equals(text(resultSet.getString(7))));
				smtpUsername.setText(text(resultSet.getString(8)));
				// Unlike the other fields the SMTP password is not trimmed, so spaces in it are
				// kept.
				String smtpPwd = resultSet.getString(9);
				smtpPassword.setText(smtpPwd == null ? "" : smtpPwd);
				smtpBCCEmailAddress.setText(text(resultSet.getString(10)));
				smtpEmailSignature.setText(text(resultSet.getString(11)));
			}
			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		currentUserID = userID;
		// The password fields are not loaded and stay empty, which makes save leave the stored
		// password unchanged.
		this.userID.setText(userID);
		accessRights.find(userID);
		setDetailsEditable(true);
		// The snapshot is taken after the load so the loaded values do not count as changes.
		storedValues = getValues();
	}

	// Start a new user
	public void add()
	{
		// Clearing the selection under selecting keeps the listener from loading a user.
		selecting = true;
		usersTable.clearSelection();
		selecting = false;
		clearDetails();
		// newUser is set after clearDetails because clearDetails resets it; setDetailsEditable
		// then lets the ID be typed.
		newUser = true;
		setDetailsEditable(true);
		storedValues = getValues();
		userPane.setSelectedIndex(0);
		userID.requestFocus();
	}

	private void checkMand() throws Exception
	{
		// Checks run in order and the first failure is thrown; save writes nothing before they
		// pass.
		if (currentUserID == null && !newUser)
			throw new Exception("Please add or choose a user");
		if (userID.getText().trim().equals(""))
			throw new Exception("Please enter a user ID");
		// Length is taken after trimming: "  abc  " counts as 3.
		if (userID.getText().trim().length() > 10)
			throw new Exception("A user ID has at most 10 characters");
		if (userName.getText().trim().equals(""))
			throw new Exception("Please enter the user's name");
		// A password is required only for a new user; for an existing one, an empty field keeps
		// the stored password.
		if (newUser && password.getPassword().length == 0)
			throw new Exception("Please enter a password");
		// Compared untrimmed, so a trailing space in one field makes the passwords differ.
		if (!new String(password.getPassword()).equals(new String(confirmPassword.getPassword())))
			throw new Exception("The passwords do not match");
	}

	public void save() throws Exception
	{
		checkMand();
		// An existing user's ID comes from currentUserID, not from the field.
		String userID = newUser ? this.userID.getText().trim() : currentUserID;
		String newPassword = new String(password.getPassword());
		int typeIndex = userType.getSelectedIndex();
		// No selected type gives -1 and saves type ID 0.
		int userTypeID = (typeIndex < 0) ? 0 : userTypeIDs.elementAt(typeIndex).intValue();
		// Read from the editor text, so a name typed but not in the list is saved as it is.
		String lineManager = this.lineManager.getAutoTextFieldEditor().getText().trim();

		try
		{
			PreparedStatement statement;
			if (newUser)
			{
				statement = DatabaseManager.prepareStatement("db", " select 0 from tblUser where UserID = ?");
				statement.setString(1, userID);
				ResultSet resultSet = statement.executeQuery();
				boolean exists = resultSet.next();
				resultSet.close();
				statement.close();
				// The ID is refused if tblUser has it or if it equals Params.systemAdminUserID,
				// even without a row.
				if (exists || userID.equals(Params.systemAdminUserID))
					throw new Exception("User ID '" + userID + "' already exists");

				// All three statements take the same binding order: name, email, line manager,
				// type, password if given, user ID last.
				statement = DatabaseManager.prepareStatement("db",
						" insert into tblUser (UserName, EmailAddress, LineManager, UserTypeID, Password, UserID) values (?, ?, ?, ?, ?, ?)");
			}
			else if (newPassword.equals(""))
			{
				statement = DatabaseManager.prepareStatement("db",
						" update tblUser set UserName = ?, EmailAddress = ?, LineManager = ?, UserTypeID = ? where UserID = ?");
			}
			else
			{
				statement = DatabaseManager.prepareStatement("db",
						" update tblUser set UserName = ?, EmailAddress = ?, LineManager = ?, UserTypeID = ?, Password = ? where UserID = ?");
			}
			// Update without a password binds 5 parameters, with one 6; the insert always gets 6,
			// since checkMand demands a password for a new user.
			int parameter = 1;
			statement.setString(parameter++, userName.getText().trim());
			statement.setString(parameter++, nullIfEmpty(emailAddress.getText()));
			statement.setString(parameter++, nullIfEmpty(lineManager));
			statement.setInt(parameter++, userTypeID);
			if (!newPassword.equals(""))
				statement.setString(parameter++, Crypto.encrypt(newPassword));
			statement.setString(parameter++, userID);
			try
			{
				statement.executeUpdate();
			}
			finally
			{
				// The statement is closed whether or not the update fails.
				statement.close();
			}

			/* SMTP settings */
			statement = DatabaseManager.prepareStatement("db", " select 0 from tblUserEmail where UserID = ?");
			statement.setString(1, userID);
			ResultSet resultSet = statement.executeQuery();
			// Whether the row exists picks update or insert; both take 12 parameters in the same
			// order with UserID last.
			boolean update = resultSet.next();
			resultSet.close();
			statement.close();
			if (update)
				statement = DatabaseManager.prepareStatement("db",
						" update tblUserEmail set SMTPEmailAddress = ?, SMTPEmailName = ?, SMTPHostname = ?, SMTPPort = ?," +
						"        SMTPRequiresTLS = ?, SMTPRequiresSSL = ?, SMTPRequiresAuthentication = ?, SMTPUsername = ?," +
						"        SMTPPassword = ?, SMTPBCCEmailAddress = ?, SMTPEmailSignature = ?" +
						" where  UserID = ?");
			else
				statement = DatabaseManager.prepareStatement("db",
						" insert into tblUserEmail (SMTPEmailAddress, SMTPEmailName, SMTPHostname, SMTPPort, SMTPRequiresTLS," +
						"        SMTPRequiresSSL, SMTPRequiresAuthentication, SMTPUsername, SMTPPassword, SMTPBCCEmailAddress," +
						"        SMTPEmailSignature, UserID)" +
						" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statement.setString(1, nullIfEmpty(smtpEmailAddress.getText()));
			statement.setString(2, nullIfEmpty(smtpEmailName.getText()));
			statement.setString(3, nullIfEmpty(smtpHostname.getText()));
			statement.setString(4, nullIfEmpty(smtpPort.getText()));
			statement.setString(5, smtpRequiresTLS.isSelected() ? "T" : "F");
			statement.setString(6, smtpRequiresSSL.isSelected() ? "T" : "F");
			statement.setString(7, smtpRequiresAuthentication.isSelected() ? "T" : "F");
			statement.setString(8, nullIfEmpty(smtpUsername.getText()));
			// An empty SMTP password is stored as null.
			statement.setString(9, smtpPassword.getPassword().length == 0 ? null : new String(smtpPassword.getPassword()));
			statement.setString(10, nullIfEmpty(smtpBCCEmailAddress.getText()));
			statement.setString(11, nullIfEmpty(smtpEmailSignature.getText()));
			statement.setString(12, userID);
			statement.executeUpdate();
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// The access rights are saved last: AccessRights commits the whole save, or rolls it back
		accessRights.save(userID);

		/* Show the saved user in the list */
		String typeName = (typeIndex < 0) ? "" : userTypeNames.elementAt(typeIndex);
		int row = usersModel.indexOf(userID);
		selecting = true;
		// A user not in the list is appended at the end, not in name order; addRow's
		// fireTableChanged(null) needs the renderers set again.
		if (row < 0)
		{
			row = usersModel.addRow(userID);
			setColumnCells();
		}
		usersModel.setRow(row, userName.getText().trim(), typeName, lineManager);
		// selecting keeps this selection from reloading the user just saved.
		usersTable.setRowSelectionInterval(row, row);
		selecting = false;

		currentUserID = userID;
		newUser = false;
		// The password fields are emptied so a later save without new input keeps the stored
		// password.
		password.setText("");
		confirmPassword.setText("");
		setDetailsEditable(true);
		// A fresh snapshot, so modified returns false until the next edit.
		storedValues = getValues();
		try
		{
			// The line manager list is reloaded so the saved user's name can be chosen; a failure
			// here is not shown, as the save itself has finished.
			getLineManagers();
			this.lineManager.setSelectedItem(lineManager);
		}
		catch (Exception ex)
		{
		}
	}

	// Delete the user shown, with their e-mail settings, access rights and menu shortcuts
	public void delete() throws Exception
	{
		// A new user not yet saved has no rows, so delete only clears the fields.
		if (newUser)
		{
			clearDetails();
			return;
		}
		if (currentUserID == null)
			throw new Exception("No Row Selected");

		try
		{
			// If either table still names the user, an exception stops the delete before any row
			// is removed.
			String[] references = {" select 0 from tblTask where UserID = ?",
								   " select 0 from tblCustomerSalesRep where SalesRep = ?"};
			for (int i = 0; i < references.length; i++)
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db", references[i]);
				statement.setString(1, currentUserID);
				ResultSet resultSet = statement.executeQuery();
				boolean assigned = resultSet.next();
				resultSet.close();
				statement.close();
				if (assigned)
					throw new Exception("User '" + currentUserID + "' has tasks or is a customer's sales rep");
			}

			// Rows that name the user are deleted before tblUser; only the first statement has a
			// second placeholder, bound for TaskUserID.
			String[] deletes = {" delete from tblTaskAccessRights where UserID = ? or TaskUserID = ?",
								" delete from tblAccessRights where UserID = ?",
								" delete from tblUserEmail where UserID = ?",
								" delete from tblMenuShortcuts where UserID = ?",
								" delete from tblUser where UserID = ?"};
			for (int i = 0; i < deletes.length; i++)
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db", deletes[i]);
				statement.setString(1, currentUserID);
				if (i == 0) statement.setString(2, currentUserID);
				statement.executeUpdate();
				statement.close();
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// The list row is removed only after every delete succeeded.
		int row = usersModel.indexOf(currentUserID);
		selecting = true;
		if (row >= 0) usersModel.deleteRow(row);
		selecting = false;
		clearDetails();
		// Deleting row 3 selects row 2; deleting row 0 selects the new row 0. clearDetails has
		// made modified false, so the listener shows that user without asking.
		if (usersModel.getRowCount() > 0)
			usersTable.setRowSelectionInterval(Math.max(row - 1, 0), Math.max(row - 1, 0));
	}

	public boolean modified()
	{
		// Nothing shown means nothing to save.
		if (currentUserID == null && !newUser) return false;
		if (!getValues().equals(storedValues)) return true;
		// Access rights count only for a user already saved; a new user's rights are not compared.
		return currentUserID != null && accessRights.modified();
	}

	/**
	 * storedValues is compared with this vector by Vector.equals, element by element, so both must
	 * come from this method in this order; the user type is kept as its selected index.
	 */
	private Vector<Object> getValues()
	{
		Vector<Object> values = new Vector<Object>();
		values.addElement(userID.getText());
		values.addElement(userName.getText());
		values.addElement(new String(password.getPassword()));
		values.addElement(new String(confirmPassword.getPassword()));
		values.addElement(emailAddress.getText());
		values.addElement(lineManager.getAutoTextFieldEditor().getText());
		values.addElement(new Integer(userType.getSelectedIndex()));
		values.addElement(smtpEmailAddress.getText());
		values.addElement(smtpEmailName.getText());
		values.addElement(smtpHostname.getText());
		values.addElement(smtpPort.getText());
		values.addElement(Boolean.valueOf(smtpRequiresTLS.isSelected()));
		values.addElement(Boolean.valueOf(smtpRequiresSSL.isSelected()));
		values.addElement(Boolean.valueOf(smtpRequiresAuthentication.isSelected()));
		values.addElement(smtpUsername.getText());
		values.addElement(new String(smtpPassword.getPassword()));
		values.addElement(smtpBCCEmailAddress.getText());
		values.addElement(smtpEmailSignature.getText());
		return values;
	}

	private static String text(String value)
	{
		// Null becomes an empty string; other text is trimmed.
		return (value == null) ? "" : value.trim();
	}

	private static String nullIfEmpty(String value)
	{
		// Blank or null becomes null, other text is trimmed: "  " gives null, " a " gives "a".
		return (value == null || value.trim().equals("")) ? null : value.trim();
	}

	/**
	 * The users matching the filter: user ID, name, user type and line manager.
	 */
	class UsersModel extends AbstractTableModel
	{
		String[] columnNames = {"User ID", "Name", "User Type", "Line Manager"};
		Vector<String[]> rows = new Vector<String[]>();

		public void executeQuery() throws Exception
		{
			// Rows are replaced, so a failed query leaves the list empty.
			rows = new Vector<String[]>();
			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db",
						" select tblUser.UserID, tblUser.UserName, tblUserType.Name, tblUser.LineManager" +
						" from   tblUser left join tblUserType on tblUserType.ID = tblUser.UserTypeID" +
						" where  upper(tblUser.UserID) like ? and upper(coalesce(tblUser.UserName, '')) like ?" +
						" order by tblUser.UserName");
				// Case-insensitive via upper: an ID filter "ad" becomes "AD%", and an empty name
				// filter becomes "%%", which coalesce lets match null names too.
				statement.setString(1, filterUserID.getText().trim().toUpperCase() + "%");
				statement.setString(2, "%" + filterUserName.getText().trim().toUpperCase() + "%");
				ResultSet resultSet = statement.executeQuery();
				while (resultSet.next())
				{
					rows.addElement(new String[] {text(resultSet.getString(1)), text(resultSet.getString(2)),
												  text(resultSet.getString(3)), text(resultSet.getString(4))});
				}
				resultSet.close();
				statement.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// fireTableChanged(null) makes the table rebuild its columns; callers call
			// setColumnCells after it.
			fireTableChanged(null);
		}

		public void clear()
		{
			rows = new Vector<String[]>();
			fireTableChanged(null);
		}

		public int indexOf(String userID)
		{
			for (int i = 0; i < rows.size(); i++)
			{
				// Exact, case-sensitive match on the ID column; the first match wins.
				if (rows.elementAt(i)[0].equals(userID)) return i;
			}
			return -1;
		}

		public int addRow(String userID)
		{
			rows.addElement(new String[] {userID, "", "", ""});
			fireTableChanged(null);
			// The new row is last, so its index is size minus one.
			return rows.size() - 1;
		}

		public void setRow(int row, String userName, String userType, String lineManager)
		{
			// The ID column is carried over; only name, type and line manager change.
			rows.setElementAt(new String[] {rows.elementAt(row)[0], userName, userType, lineManager}, row);
			fireTableRowsUpdated(row, row);
		}

		public void deleteRow(int row)
		{
			rows.removeElementAt(row);
			fireTableRowsDeleted(row, row);
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		public Class getColumnClass(int column)
		{
			return String.class;
		}

		public boolean isCellEditable(int row, int column)
		{
			// Rows are changed only through the details tabs and save.
			return false;
		}

		public Object getValueAt(int aRow, int aColumn)
		{
			return rows.elementAt(aRow)[aColumn];
		}
	}
}
