/*
 * Shows a dialog for one contact-history entry. The entry is either new, stamped now for the
 * current user, or existing and filled from values the caller passes. The caller constructs the
 * object and then calls addDetails or viewDetails. Each of these fills the user list from tblUser
 * and then builds the dialog. When an existing entry carries an email or letter ID, the stored
 * email (with its attachments) or letter is read from the database and shown read-only. Ok checks
 * the date, type and direction and then calls the parent's saveDetails by reflection; the parent
 * reads the entry back through the getters, and the dialog closes only when that call succeeds.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Title:		ContactHistoryDetails
 * Description:	One entry of a contact's history: added by hand (mode 1, a call, meeting...) or
 *				viewed (mode 0) with the email or letter it records. Ok hands the entry to the
 *				parent's saveDetails(Byte mode, Integer row, Long contactID), which reads it
 *				through the getters.
 */
class ContactHistoryDetails
{
	/**
	 * Typed as Object so that any class with a public saveDetails(Byte, Integer, Long) can own the
	 * dialog; it is reached only by reflection in okayAction.
	 */
	private Object				parent;
	private JFrame				parentFrame;
	private long				contactID;
	/**
	 * mode, row and contactID are not used by the dialog itself; they are passed back unchanged as
	 * the three arguments of saveDetails.
	 */
	private byte				mode;
	private int					row;
	private String				contactEmailAddress;
	/**
	 * These stay 0 unless viewDetails sets them, and createDialog adds an email or letter panel
	 * only for a nonzero ID.
	 */
	private long				emailID;
	private long				letterID;

	private EscapeDialog		dialog;
	/**
	 * The text the user edits; dateTime formats it for display and parses it back, and its
	 * Calendar is what getContactDateTime returns.
	 */
	private TextField			contactDateTime			= new TextField(18);
	private JComboBox			contactType				= new JComboBox(Params.contactTypes);
	private JComboBox			madeOrReceived			= new JComboBox(Params.contactDirections);
	private JComboBox			user					= new JComboBox();
	private TextArea			contactNotes			= new TextArea(5, 50);
	private TextField			correspondenceFilename	= new TextField(40);

	private LightDateTimeField	dateTime				= new LightDateTimeField();
	/**
	 * Parallel lists: index i of each, and item i of the user combo box, describe the same user,
	 * which getUserID and getUserName rely on.
	 */
	private Vector<String>		userIDs					= new Vector<String>();
	private Vector<String>		userNames				= new Vector<String>();

	ContactHistoryDetails(Object parent, JFrame parentFrame, long contactID, byte mode, int row,
			String contactEmailAddress)
	{
		this.parent = parent;
		this.parentFrame = parentFrame;
		this.contactID = contactID;
		this.mode = mode;
		this.row = row;
		this.contactEmailAddress = contactEmailAddress;

		dateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
				Params.dateTimeDBFormat);
	}

	/**
	 * Show the dialog for a new entry made now by the current user.
	 */
	public void addDetails()
	{
		// emailID and letterID are left at 0 here, so a new entry never shows an email or letter
		// panel.
		getUsers(Params.userID);

		dateTime.setDateTime(Calendar.getInstance());
		// Filling the field from dateTime's output makes it start in exactly the format that
		// okayAction will parse.
		contactDateTime.setText(dateTime.getText());
		madeOrReceived.setSelectedIndex(Params.contactDirection_SENT_MADE);

		createDialog("Record A Contact");
	}

	/**
	 * Show an existing entry.
	 */
	public void viewDetails(Calendar contactDateTime, int contactType, int madeOrReceived, String userID,
			String contactNotes, String filename, long emailID, long letterID)
	{
		this.emailID = emailID;
		this.letterID = letterID;

		getUsers(userID);

		dateTime.setDateTime(contactDateTime);
		this.contactDateTime.setText(dateTime.getText());
		// Out-of-range stored indices are skipped, leaving the default selection, because
		// JComboBox.setSelectedIndex would throw IllegalArgumentException for them.
		if (contactType >= 0 && contactType < Params.contactTypes.length) this.contactType.setSelectedIndex(contactType);
		if (madeOrReceived >= 0 && madeOrReceived < Params.contactDirections.length)
			this.madeOrReceived.setSelectedIndex(madeOrReceived);
		this.contactNotes.setText(contactNotes);
		this.contactNotes.setCaretPosition(0);
		correspondenceFilename.setText(filename);

		createDialog("Contact History");
	}

	public void close()
	{
		// The null check covers close being called before addDetails or viewDetails has built the
		// dialog.
		if (dialog != null) dialog.dispose();
	}

	public Calendar getContactDateTime()
	{
		return dateTime.getDateTime();
	}

	public int getContactType()
	{
		return contactType.getSelectedIndex();
	}

	public int getMadeOrReceived()
	{
		return madeOrReceived.getSelectedIndex();
	}

	public String getUserID()
	{
		// A negative index means no user is selected, which happens when getUsers got a null ID;
		// null is returned instead of indexing the vector.
		if (user.getSelectedIndex() < 0) return null;
		return userIDs.elementAt(user.getSelectedIndex());
	}

	public String getUserName()
	{
		if (user.getSelectedIndex() < 0) return null;
		return userNames.elementAt(user.getSelectedIndex());
	}

	public String getContactNotes()
	{
		// Blank or whitespace-only text comes back as null, otherwise trimmed; the open button
		// relies on this to do nothing when no filename is entered.
		return contactNotes.getText().trim().equals("") ? null : contactNotes.getText().trim();
	}

	public String getCorrespondenceFilename()
	{
		return correspondenceFilename.getText().trim().equals("") ? null : correspondenceFilename.getText().trim();
	}

	public long getEmailID()
	{
		return emailID;
	}

	public long getLetterID()
	{
		return letterID;
	}

	/**
	 * Fill the users list; a user no longer in tblUser is still shown by ID.
	 */
	private void getUsers(String selectedUserID)
	{
		// Example: tblUser holds U1 "Ann" and U2 "Bob", and the entry's user U9 is no longer
		// listed; the lists become [U1, U2, U9] and [Ann, Bob, U9], and index 2 is selected.
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					" select UserID, UserName from tblUser order by UserName");

			while (resultSet.next())
			{
				String userID = resultSet.getString(1);
				String userName = resultSet.getString(2);
				userIDs.addElement((userID == null) ? "" : userID.trim());
				userNames.addElement((userName == null) ? userID.trim() : userName.trim());
			}

			resultSet.close();
		}
		catch (SQLException ex)
		{
			// A query failure is only reported, so the lists may be empty or partly filled, and
			// the selected ID is still appended below.
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// A null ID is never appended, so indexOf returns -1 and the combo box is left with no
		// selection.
		if ((selectedUserID != null) && !userIDs.contains(selectedUserID))
		{
			userIDs.addElement(selectedUserID);
			userNames.addElement(selectedUserID);
		}

		for (int i = 0; i < userNames.size(); i++)
		{
			user.addItem(userNames.elementAt(i));
		}

		user.setSelectedIndex(userIDs.indexOf(selectedUserID));
	}

	private void createDialog(String title)
	{
		// The dialog reference is kept so that listeners, close and error boxes can use it as
		// their parent.
		dialog = new EscapeDialog(parentFrame, title, false);

		JButton chooseFile = new JButton("...");
		chooseFile.setPreferredSize(new Dimension(30, 20));
		chooseFile.setToolTipText("Choose the file of the correspondence");
		chooseFile.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				String filename = Params.chooseFile(dialog, correspondenceFilename.getText(), "", FileDialog.LOAD);
				// A null result from the chooser leaves the current filename unchanged.
				if (filename != null) correspondenceFilename.setText(filename);
			}
		});

		JButton openFile = new JButton(Images.openIcon);
		openFile.setPreferredSize(new Dimension(22, 20));
		openFile.setToolTipText("Open the file of the correspondence");
		openFile.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (getCorrespondenceFilename() != null) open(new File(getCorrespondenceFilename()));
			}
		});

		JPanel labelPanel = new JPanel();
		// Both grids have five rows, so each label lines up with its field; adding a field means
		// adding a label and raising both row counts.
		labelPanel.setLayout(new GridLayout(5, 0, 0, 8));
		labelPanel.add(new JLabel("Date/time: "));
		labelPanel.add(new JLabel("Contact type: "));
		labelPanel.add(new JLabel("Sent/made or received: "));
		labelPanel.add(new JLabel("User: "));
		labelPanel.add(new JLabel("Correspondence file: "));

		JPanel filePanel = leftAligned(correspondenceFilename);
		filePanel.add(chooseFile);
		filePanel.add(openFile);

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(5, 0, 0, 3));
		fieldPanel.add(leftAligned(contactDateTime));
		fieldPanel.add(leftAligned(contactType));
		fieldPanel.add(leftAligned(madeOrReceived));
		fieldPanel.add(leftAligned(user));
		fieldPanel.add(filePanel);

		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailPanel.add(labelPanel);
		detailPanel.add(fieldPanel);

		contactNotes.setLineWrap(true);
		contactNotes.setWrapStyleWord(true);
		JScrollPane notesPane = new JScrollPane(contactNotes);
		notesPane.setBorder(new TitledBorder(" Notes "));

		JPanel entryPanel = new JPanel();
		entryPanel.setLayout(new BorderLayout(0, 5));
		entryPanel.add(detailPanel, BorderLayout.NORTH);
		entryPanel.add(notesPane, BorderLayout.CENTER);
		entryPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(entryPanel, BorderLayout.NORTH);

		try
		{
			// If building a panel throws, the error is shown and the dialog still opens with the
			// entry fields, just without that panel.
			if (emailID != 0) dialogPanel.add(setupEmailPanel(), BorderLayout.CENTER);
			if (letterID != 0) dialogPanel.add(setupLetterPanel(), BorderLayout.CENTER);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		final JButton okay = new JButton("Ok");
		okay.setPreferredSize(new Dimension(80, 25));
		okay.setMnemonic('O');
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Validation and save errors are shown over the dialog and leave it open for
				// correction, because only a successful okayAction disposes it.
				try
				{
					okayAction();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JButton cancel = new JButton("Cancel");
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				dialog.dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);
		buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		controlPanel.add(buttonPanel, BorderLayout.NORTH);

		dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
		// Pressing Enter triggers Ok and runs the same checks.
		dialog.getRootPane().setDefaultButton(okay);
		dialog.pack();
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
	}

	/**
	 * Wrapping the component in a left FlowLayout with no gaps keeps its preferred size inside a
	 * GridLayout cell instead of stretching it to the cell width.
	 */
	private JPanel leftAligned(java.awt.Component component)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(component);
		return panel;
	}

	/**
	 * The email recorded by the entry: its addresses, subject, text and attachments.
	 */
	private JPanel setupEmailPanel() throws Exception
	{
		HTMLEditor message = new HTMLEditor();
		message.setPreferredSize(new Dimension(700, 300));

		final Vector<Integer> attachmentIDs = new Vector<Integer>();
		final Vector<String> attachmentNames = new Vector<String>();

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new GridLayout(0, 1, 0, 3));

		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select FromList, ToList, CCList, BCCList, Subject, Importance, Message" +
					" from   tblEmail" +
					" where  ID = ?");
			statement.setLong(1, emailID);
			ResultSet resultSet = statement.executeQuery();

			if (resultSet.next())
			{
				// These labels map in order to the first five selected columns, FromList through
				// Subject, so the column list and this array must stay in step; blank values are
				// left out.
				String[] headers = {"From: ", "To: ", "CC: ", "BCC: ", "Subject: "};
				for (int i = 0; i < headers.length; i++)
				{
					String value = resultSet.getString(i + 1);
					if (value != null && !value.trim().equals("")) headerPanel.add(new JLabel(headers[i] + value.trim()));
				}

				int importance = resultSet.getInt(6);
				// Importance is shown only when it differs from normal and indexes within
				// Params.emailImportanceTypes.
				if (importance != Params.emailImportanceType_NORMAL && importance < Params.emailImportanceTypes.length)
					headerPanel.add(new JLabel("Importance: " + Params.emailImportanceTypes[importance]));

				message.setText(resultSet.getString(7));
				message.setCaretPosition(0);
			}

			resultSet.close();
			statement.close();

			statement = DatabaseManager.prepareStatement("db",
					" select AttachmentID, Filename from tblEmailAttachment where EmailID = ? order by AttachmentID");
			statement.setLong(1, emailID);
			resultSet = statement.executeQuery();

			// Ordering by AttachmentID keeps both vectors and the JList rows in one order, so a
			// clicked row index finds its matching ID and name.
			while (resultSet.next())
			{
				attachmentIDs.addElement(Integer.valueOf(resultSet.getInt(1)));
				attachmentNames.addElement(resultSet.getString(2).trim());
			}

			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			// The SQL error is rethrown with its state and code appended, and createDialog shows
			// the message.
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}

		message.setEditable(false);

		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new BorderLayout(0, 5));
		emailPanel.add(headerPanel, BorderLayout.NORTH);
		emailPanel.add(message, BorderLayout.CENTER);

		if (!attachmentIDs.isEmpty())
		{
			final JList attachments = new JList(attachmentNames);
			attachments.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// HORIZONTAL_WRAP with a visible row count of -1 lays the names out left to right in
			// as many rows as the width needs.
			attachments.setVisibleRowCount(-1);
			attachments.setToolTipText("Double click an attachment to open it");
			attachments.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// locationToIndex returns the nearest cell, so a double click just beside the
					// last name still opens that attachment.
					int index = attachments.locationToIndex(e.getPoint());
					if (e.getClickCount() == 2 && index >= 0)
						openAttachment(attachmentIDs.elementAt(index).intValue(), attachmentNames.elementAt(index));
				}
			});

			JScrollPane attachmentPane = new JScrollPane(attachments);
			attachmentPane.setPreferredSize(new Dimension(700, 45));
			emailPanel.add(attachmentPane, BorderLayout.SOUTH);
		}

		emailPanel.setBorder(new TitledBorder(" Email "));

		return emailPanel;
	}

	/**
	 * The letter recorded by the entry.
	 */
	private JPanel setupLetterPanel() throws Exception
	{
		HTMLEditor letter = new HTMLEditor();
		letter.setPreferredSize(new Dimension(700, 400));

		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select LetterText from tblLetter where ID = ?");
			statement.setLong(1, letterID);
			ResultSet resultSet = statement.executeQuery();
			// If no tblLetter row has the ID, the editor stays empty.
			if (resultSet.next()) letter.setText(resultSet.getString(1));
			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}

		letter.setCaretPosition(0);
		letter.setEditable(false);

		JPanel letterPanel = new JPanel();
		letterPanel.setLayout(new BorderLayout());
		letterPanel.add(letter, BorderLayout.CENTER);
		letterPanel.setBorder(new TitledBorder(" Letter "));

		return letterPanel;
	}

	/**
	 * Write the stored attachment to the temporary directory and open it.
	 */
	private void openAttachment(int attachmentID, String filename)
	{
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select Attachment from tblEmailAttachment where EmailID = ? and AttachmentID = ?");
			// The nested finally blocks close the result set and the statement even when writing
			// or opening the file fails.
			try
			{
				statement.setLong(1, emailID);
				statement.setInt(2, attachmentID);
				ResultSet resultSet = statement.executeQuery();

				try
				{
					if (resultSet.next())
					{
						// Each open creates a new temporary directory, so repeated opens do not
						// overwrite each other. getName keeps only the last path part, so a stored
						// "docs/report.pdf" is written as report.pdf inside that directory.
						File file = new File(Files.createTempDirectory("attachment").toFile(), new File(filename).getName());
						Files.write(file.toPath(), resultSet.getBytes(1));
						open(file);
					}
				}
				finally
				{
					resultSet.close();
				}
			}
			finally
			{
				statement.close();
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void open(File file)
	{
		try
		{
			// Desktop.open hands the file to the system's default application; a failure is
			// reported in a message box, not thrown.
			Desktop.getDesktop().open(file);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, "The file " + file.getPath() + " could not be opened: " + ex.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void okayAction() throws Exception
	{
		try
		{
			// Parsing the text into dateTime both checks it and sets the Calendar that saveDetails
			// later reads through getContactDateTime, so this must run before the save call.
			dateTime.setDateTime(contactDateTime.getText());
		}
		catch (Exception ex)
		{
			contactDateTime.requestFocus();
			throw new Exception("The date/time is not valid, it should look like " + dateTime.getText());
		}

		// Parsing can succeed without producing a date, and that case is rejected here.
		if (dateTime.getDateTime() == null)
		{
			contactDateTime.requestFocus();
			throw new Exception("The date/time of the contact must be entered");
		}

		// Index 0 of both combo boxes counts as not chosen, so each one needs an index of 1 or
		// more.
		if (contactType.getSelectedIndex() <= 0)
		{
			contactType.requestFocus();
			throw new Exception("The type of contact must be chosen");
		}

		if (madeOrReceived.getSelectedIndex() <= 0)
		{
			madeOrReceived.requestFocus();
			throw new Exception("Choose whether the contact was sent/made or received");
		}

		try
		{
			// getMethod finds only a public method whose declared parameters are exactly Byte,
			// Integer and Long. Primitive parameters would not match, and the
			// NoSuchMethodException would reach the Ok handler's message box.
			Method saveDetailsMethod = parent.getClass().getMethod("saveDetails",
					new Class[] {Byte.class, Integer.class, Long.class});
			saveDetailsMethod.invoke(parent,
					new Object[] {Byte.valueOf(mode), Integer.valueOf(row), Long.valueOf(contactID)});
		}
		catch (InvocationTargetException ex)
		{
			// An exception thrown inside saveDetails arrives wrapped; its cause's message is
			// rethrown so the user sees the parent's own text, and the dialog stays open.
			throw new Exception(ex.getCause().getMessage());
		}

		dialog.dispose();
	}
}
