/*
 * Shows the modal logon dialog, checks the user ID and password, records the session in
 * tblUserActivity and deletes that record at logout; it also shows the modal change-password
 * dialog. logonUser and changePassword both build their dialog through showDialog and do their
 * work in the Ok listener. Results are therefore set while the dialog is open and read only after
 * it has been disposed. checkLogon keeps the session's user ID and logon timestamp in fields, and
 * logoutUser deletes the row with exactly that pair, so only the Logon that recorded a session can
 * remove it. Reads are committed on "synchronizeddb" as well, straight after their result sets are
 * closed.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Title:		Logon
 * Description:	Asks for a user ID and password when security is on, records the logon in
 *				tblUserActivity and removes it again at logout. Also changes a user's password.
 *				Passwords are held in tblUser.Password as Crypto.encrypt gives them and checked
 *				with Crypto.matches. The built-in Params.systemAdminUserID logs on with
 *				Params.systemAdminPassword and needs no tblUser row. Its writes go through the "synchronizeddb" connection and commit
 *				there, apart from the screens' work on "db".
 */
public class Logon
{
	private JFrame parent;
	/**
	 * Set only by a successful checkLogon; logoutUser acts only when given this same ID.
	 */
	private String userID = "";
	// When the logon was recorded; logoutUser removes that row
	private Timestamp logonTime = null;
	/**
	 * Becomes 1 inside the Ok listener when a logon succeeds, and logonUser reads it after the
	 * modal dialog has closed.
	 */
	private int result = 0;
	/**
	 * Counts wrong user IDs or passwords within one dialog; at maxAttempts (3) the dialog closes
	 * with result still 0.
	 */
	private int attempts = 0;
	private static final int maxAttempts = 3;

	public Logon(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * Show the logon dialog.
	 *
	 * @return 0 when the logon was refused three times or cancelled, else 1
	 */
	public int logonUser()
	{
		// Reset so that a second logonUser call on the same Logon starts with no earlier success
		// and no failed tries.
		result = 0;
		attempts = 0;

		final TextField userIDField = new TextField(10);
		final JPasswordField passwordField = new JPasswordField(15);

		final EscapeDialog dialog = new EscapeDialog(parent, "Logon", true);
		showDialog(dialog, new String[] {"User ID: ", "Password: "}, new JComponent[] {userIDField, passwordField},
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String password = new String(passwordField.getPassword());
					try
					{
						// The typed ID is trimmed; checkLogon then runs the session under the ID
						// as stored in tblUser.
						if (checkLogon(userIDField.getText().trim(), password))
						{
							result = 1;
							dialog.dispose();
							return;
						}
					}
					catch (Exception ex)
					{
						// A database error is shown but not counted as a failed try, so the dialog
						// stays open for another attempt.
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Only a wrong ID or password counts. After the third one, the message is
					// shown, the password is cleared and then the dialog closes, so logonUser
					// returns 0.
					attempts++;
					JOptionPane.showMessageDialog(dialog, "Incorrect user ID or password", "Logon", JOptionPane.ERROR_MESSAGE);
					passwordField.setText("");
					passwordField.requestFocus();
					if (attempts >= maxAttempts)
					{
						dialog.dispose();
					}
				}
			});

		// Reached only after setVisible in showDialog returns, which for this modal dialog happens
		// once a success, the third failure or Cancel disposes it.
		return result;
	}

	/**
	 * Check the user ID and password; if they are right, record the logon and set up the user's
	 * details in Params and the status bar.
	 */
	private boolean checkLogon(String userID, String password) throws Exception
	{
		String userName = null;
		String userType = null;
		int userTypeID = 0;

		// The built-in administrator is checked against Params.systemAdminPassword without reading
		// tblUser, gets the user type "System", and keeps user type ID 0.
		if (userID.equals(Params.systemAdminUserID))
		{
			if (!password.equals(Params.systemAdminPassword)) return false;
			userName = Params.systemAdminUserID;
			userType = "System";
		}
		else
		{
			boolean found = false;
			boolean unsalted = false;
			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("synchronizeddb",
						" select tblUser.UserName," +
						"        tblUser.Password," +
						"        tblUser.UserTypeID," +
						"        tblUserType.Name," +
						"        tblUser.UserID" +
						" from   tblUser left join tblUserType on tblUserType.ID = tblUser.UserTypeID" +
						" where  tblUser.UserID = ?");
				statement.setString(1, userID);
				ResultSet resultSet = statement.executeQuery();
				// An unknown ID leaves found false and is reported the same way as a wrong
				// password.
				if (resultSet.next())
				{
					userName = resultSet.getString(1);
					String storedPassword = resultSet.getString(2);
					userTypeID = resultSet.getInt(3);
					userType = resultSet.getString(4);
					// The session runs as the stored user ID, whatever case it was typed in
					userID = resultSet.getString(5);
					// Leading and trailing spaces are dropped from the stored value before
					// Crypto.matches compares it, and a NULL stored password never matches.
					found = storedPassword != null && Crypto.matches(password, storedPassword.trim());
					// isUnsalted is checked only after a match, so a wrong password never causes
					// the stored value to be rewritten.
					unsalted = found && Crypto.isUnsalted(storedPassword.trim());
				}
				resultSet.close();
				statement.close();
				DatabaseManager.commit("synchronizeddb");
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			if (!found) return false;
			// A password still held in the earlier unsalted form is stored again salted
			if (unsalted) savePassword(userID, password);
		}

		/* Record the logon */
		Timestamp logon = new Timestamp(System.currentTimeMillis());
		// A logon row is written for the administrator too, under the built-in ID. Its timestamp
		// goes into logonTime, because logoutUser deletes by UserID together with this exact Logon
		// value.
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("synchronizeddb",
					" insert into tblUserActivity (UserID, Logon) values (?, ?)");
			statement.setString(1, userID);
			statement.setTimestamp(2, logon);
			statement.executeUpdate();
			statement.close();
			DatabaseManager.commit("synchronizeddb");
		}
		catch (SQLException ex)
		{
			try
			{
				// Errors from the rollback itself are dropped, so the caller sees the original SQL
				// error.
				DatabaseManager.rollback("synchronizeddb");
			}
			catch (Exception e) {}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// The fields and Params change only after the insert is committed, so a failed insert
		// leaves them as they were.
		this.userID = userID;
		this.logonTime = logon;

		Params.userID = userID;
		Params.userName = (userName == null) ? "" : userName.trim();
		Params.userType = (userType == null) ? "" : userType.trim();
		Params.userTypeID = userTypeID;
		Params.navigation.userId.setText(" " + Params.userID);
		Params.navigation.userType.setText(" " + Params.userType);
		return true;
	}

	public String getUserID()
	{
		return userID;
	}

	/**
	 * Remove the user's logon record made by logonUser.
	 */
	public void logoutUser(String userID) throws Exception
	{
		// Does nothing unless this Logon recorded a session for the same ID. A second call, or a
		// call for another user, therefore deletes nothing. The comparison is exact, so the ID
		// must be given in the form checkLogon stored.
		if (logonTime == null || !userID.equals(this.userID)) return;

		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("synchronizeddb",
					" delete from tblUserActivity where UserID = ? and Logon = ?");
			statement.setString(1, userID);
			statement.setTimestamp(2, logonTime);
			statement.executeUpdate();
			statement.close();
			DatabaseManager.commit("synchronizeddb");
		}
		catch (SQLException ex)
		{
			try
			{
				DatabaseManager.rollback("synchronizeddb");
			}
			catch (Exception e) {}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// Cleared only after the commit, so a failed delete can be tried again.
		logonTime = null;
	}

	/**
	 * Ask for the old password and the new one twice, and store the new one.
	 */
	public void changePassword(final String userID)
	{
		final JPasswordField oldPassword = new JPasswordField(15);
		final JPasswordField newPassword = new JPasswordField(15);
		final JPasswordField confirmPassword = new JPasswordField(15);

		final EscapeDialog dialog = new EscapeDialog(parent, "Change Password", true);
		showDialog(dialog, new String[] {"Old password: ", "New password: ", "Confirm password: "},
			new JComponent[] {oldPassword, newPassword, confirmPassword},
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String password = new String(newPassword.getPassword());
					try
					{
						// The old password is checked first, against tblUser only, so an ID with
						// no tblUser row never gets past this step.
						if (!checkPassword(userID, new String(oldPassword.getPassword())))
						{
							JOptionPane.showMessageDialog(dialog, "The old password is not correct", "Change Password", JOptionPane.ERROR_MESSAGE);
							oldPassword.requestFocus();
							return;
						}
						if (password.equals(""))
						{
							JOptionPane.showMessageDialog(dialog, "Please enter a new password", "Change Password", JOptionPane.ERROR_MESSAGE);
							newPassword.requestFocus();
							return;
						}
						// On a mismatch only the confirmation field is cleared; the new password
						// stays for the user to type again beside it.
						if (!password.equals(new String(confirmPassword.getPassword())))
						{
							JOptionPane.showMessageDialog(dialog, "The new passwords do not match", "Change Password", JOptionPane.ERROR_MESSAGE);
							confirmPassword.setText("");
							confirmPassword.requestFocus();
							return;
						}
						// The dialog closes and the status reports success only when savePassword
						// returns normally; any error keeps the dialog open.
						savePassword(userID, password);
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					dialog.dispose();
					Params.navigation.setStatus("Password changed");
				}
			});
	}

	/**
	 * The same lookup as checkLogon but for the password alone: an unknown ID or a NULL stored
	 * password counts as wrong.
	 */
	private boolean checkPassword(String userID, String password) throws Exception
	{
		boolean correct = false;
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("synchronizeddb",
					" select Password from tblUser where UserID = ?");
			statement.setString(1, userID);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next())
			{
				String storedPassword = resultSet.getString(1);
				correct = storedPassword != null && Crypto.matches(password, storedPassword.trim());
			}
			resultSet.close();
			statement.close();
			DatabaseManager.commit("synchronizeddb");
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		return correct;
	}

	private void savePassword(String userID, String password) throws Exception
	{
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("synchronizeddb",
					" update tblUser set Password = ? where UserID = ?");
			// The stored value is whatever Crypto.encrypt returns for the plain password;
			// checkLogon and checkPassword compare against it with Crypto.matches.
			statement.setString(1, Crypto.encrypt(password));
			statement.setString(2, userID);
			statement.executeUpdate();
			statement.close();
			DatabaseManager.commit("synchronizeddb");
		}
		catch (SQLException ex)
		{
			try
			{
				DatabaseManager.rollback("synchronizeddb");
			}
			catch (Exception e) {}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Lay out the labelled fields with Ok and Cancel buttons and show the modal dialog.
	 */
	private void showDialog(final EscapeDialog dialog, String[] labels, JComponent[] fields, ActionListener okAction)
	{
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(labels.length, 0, 0, 7));
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(fields.length, 0, 0, 3));
		// Labels and fields are paired by index. The loop runs over labels, so fields needs at
		// least as many entries.
		for (int i = 0; i < labels.length; i++)
		{
			labelsPanel.add(new JLabel(labels[i]));
			JPanel fieldPanel = new JPanel();
			fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			fieldPanel.add(fields[i]);
			fieldsPanel.add(fieldPanel);
		}

		JButton okay = new JButton("Ok");
		okay.setMnemonic('O');
		okay.addActionListener(okAction);
		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(0, 2, 5, 0));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		buttonsPanel.add(buttonPanel);

		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailPanel.add(labelsPanel);
		detailPanel.add(fieldsPanel);

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout(0, 10));
		dialogPanel.add(detailPanel, BorderLayout.CENTER);
		dialogPanel.add(buttonsPanel, BorderLayout.SOUTH);
		dialogPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		dialog.getContentPane().add(dialogPanel);
		// Making Ok the default button lets Enter run okAction from the fields that pass Enter on
		// to the root pane.
		dialog.getRootPane().setDefaultButton(okay);
		dialog.setResizable(false);
		dialog.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// The dialog is centred on the screen from its packed size; for example, a 300 by 150
		// dialog on a 1920 by 1080 screen goes to (810, 465).
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		// For the modal dialog this call blocks until dispose, which is why both callers can read
		// their results straight after showDialog.
		dialog.setVisible(true);
	}
}
