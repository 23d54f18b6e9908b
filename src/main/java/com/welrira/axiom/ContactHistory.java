/*
 * Shows, newest first, the history entries of every contact that belongs to one customer or
 * warehouse, read from tblContactHistory with the contact and user names. Double clicking a row
 * opens ContactHistoryDetails, and saveDetails copies that dialog's values back into the row's key
 * vector and marks the row modified. save writes each marked row with one update and leaves the
 * commit to the caller. The static methods insert an email or letter row, plus a history entry
 * numbered one above the contact's highest, and commit or roll back themselves. importEmails
 * parses .eml files with Jakarta Mail and, after reloading, puts back the edits not yet saved.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Title:		ContactHistory
 * Description:	The "History" tab of a customer or warehouse: every recorded contact (emails,
 *				letters, calls, meetings, tasks) with the contacts of the record, newest first.
 *				Double clicking an entry shows it; changes made there are kept until save.
 *				The static methods record an email or a letter in a contact's history.
 */
class ContactHistory extends JPanel
{
	private Object					parent;
	/**
	 * Owner of the error and message dialogs and of the details dialog.
	 */
	private JFrame					parentFrame;
	/**
	 * Parent record whose contacts' history is listed; set by find and reset to 0 by clear.
	 */
	private long					parentID;
	private int						parentType;

	private ContactHistoryModel		contactHistoryModel	= new ContactHistoryModel();
	private JTable					contactHistoryTable	= new JTable(contactHistoryModel);
	/**
	 * The one open details dialog, if any; it is closed before another opens and on clear.
	 */
	private ContactHistoryDetails	details;

	ContactHistory(Object parent, JFrame parentFrame)
	{
		this.parent = parent;
		this.parentFrame = parentFrame;

		contactHistoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		contactHistoryTable.setShowHorizontalLines(false);
		// Doubled height so the multi-line contact and notes columns show two lines.
		contactHistoryTable.setRowHeight(contactHistoryTable.getRowHeight() * 2);
		contactHistoryTable.setPreferredScrollableViewportSize(new Dimension(600, 150));
		setColumnCells();

		contactHistoryTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					// rowAtPoint gives -1 below the last row, so a double click on empty space
					// opens nothing.
					int row = contactHistoryTable.rowAtPoint(e.getPoint());
					if (row >= 0) viewDetails(row);
				}
			}
		});

		setLayout(new BorderLayout());
		add(new JScrollPane(contactHistoryTable), BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	private void setColumnCells()
	{
		// One width per model column; columns 1 (contact name) and 5 (notes) wrap over several
		// lines.
		int[] widths = {120, 120, 60, 40, 90, 250};

		for (int i = 0; i < widths.length; i++)
		{
			contactHistoryTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
			if (i == 1 || i == 5)
				contactHistoryTable.getColumnModel().getColumn(i).setCellRenderer(new MultiLineCellRenderer());
			else
				contactHistoryTable.getColumnModel().getColumn(i).setCellRenderer(new MyDefaultCellRenderer());
		}
	}

	public void init()
	{
	}

	public void clear()
	{
		parentID = 0;
		parentType = 0;
		contactHistoryModel.clear();
		if (details != null) details.close();
	}

	/**
	 * Show the history of the contacts of the record (parentType as Params.entity).
	 */
	public void find(long parentID, int parentType)
	{
		this.parentID = parentID;
		this.parentType = parentType;

		try
		{
			// executeQuery rebuilds the model and empties modifiedRows, so edits not yet saved are
			// dropped.
			contactHistoryModel.executeQuery();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Write the changed entries; the caller commits.
	 */
	public void save(long parentID, int parentType) throws Exception
	{
		// Writes only the rows in modifiedRows and then empties that list.
		contactHistoryModel.save();
	}

	public boolean modified()
	{
		return !contactHistoryModel.modifiedRows.isEmpty();
	}

	/**
	 * Also registers the listener on the table, since keys typed there never reach the panel.
	 */
	public void addKeyListener(KeyListener l)
	{
		super.addKeyListener(l);
		contactHistoryTable.addKeyListener(l);
	}

	private void viewDetails(int row)
	{
		// The key vector indices follow the layout described on the model's rows field.
		Vector<Object> key = contactHistoryModel.keys.elementAt(row);

		if (details != null) details.close();

		// Passes the entry's ContactID, the row to report back with, and the contact's email
		// address from key index 10.
		details = new ContactHistoryDetails(this, parentFrame, ((Long) key.elementAt(0)).longValue(), (byte) 0, row,
				(String) key.elementAt(10));
		// Arguments in key order: date and time, type, direction, user ID, notes, filename, email
		// ID and letter ID.
		details.viewDetails((Calendar) key.elementAt(2), ((Integer) key.elementAt(3)).intValue(),
				((Integer) key.elementAt(4)).intValue(), (String) key.elementAt(5), (String) key.elementAt(6),
				(String) key.elementAt(7), ((Long) key.elementAt(8)).longValue(), ((Long) key.elementAt(9)).longValue());
	}

	/**
	 * Called by ContactHistoryDetails when an entry has been changed.
	 */
	public void saveDetails(Byte mode, Integer row, Long contactID)
	{
		int r = row.intValue();

		Vector<Object> key = contactHistoryModel.keys.elementAt(r);
		// Slots 2 to 7 take the dialog's values; ContactID and ID at 0 and 1 stay, so save still
		// finds the database row.
		key.setElementAt(details.getContactDateTime(), 2);
		key.setElementAt(Integer.valueOf(details.getContactType()), 3);
		key.setElementAt(Integer.valueOf(details.getMadeOrReceived()), 4);
		key.setElementAt(details.getUserID(), 5);
		key.setElementAt(details.getContactNotes(), 6);
		key.setElementAt(details.getCorrespondenceFilename(), 7);

		contactHistoryModel.setRow(r, details.getUserName());
		// Each row is listed once, however often it is edited; editing row 3 twice leaves [3].
		if (!contactHistoryModel.modifiedRows.contains(Integer.valueOf(r)))
			contactHistoryModel.modifiedRows.addElement(Integer.valueOf(r));
	}

	/**
	 * Record emails saved as files (.eml) in the contact's history: as received when sent from the
	 * contact's email address, else as sent.
	 */
	public void importEmails(long contactID, String emailAddress) throws Exception
	{
		File[] files = Params.chooseFiles(parentFrame, "*.eml", FileDialog.LOAD);

		// No chosen files means nothing was imported and nothing changes.
		if (files.length == 0) return;

		try
		{
			// All files go in one transaction: a failure in any file rolls back the ones before
			// it.
			for (int i = 0; i < files.length; i++)
			{
				importEmail(contactID, emailAddress, files[i]);
			}

			DatabaseManager.commit("db");
		}
		catch (Exception ex)
		{
			DatabaseManager.rollback("db");
			throw ex;
		}

		// Unsaved edits are copied out first, because find rebuilds keys and empties modifiedRows.
		Vector<Vector<Object>> editedKeys = new Vector<Vector<Object>>();
		Vector<Object> editedUsers = new Vector<Object>();
		for (int i = 0; i < contactHistoryModel.modifiedRows.size(); i++)
		{
			int r = contactHistoryModel.modifiedRows.elementAt(i).intValue();
			editedKeys.addElement(contactHistoryModel.keys.elementAt(r));
			editedUsers.addElement(contactHistoryModel.rows.elementAt(r).elementAt(4));
		}

		find(parentID, parentType);

		for (int i = 0; i < editedKeys.size(); i++)
		{
			Vector<Object> edited = editedKeys.elementAt(i);
			for (int r = 0; r < contactHistoryModel.keys.size(); r++)
			{
				Vector<Object> key = contactHistoryModel.keys.elementAt(r);
				// Rows are matched by ContactID and ID, which survive the reload; positions can
				// shift, so an edited row 2 becomes row 4 when two newer emails are imported.
				if (key.elementAt(0).equals(edited.elementAt(0)) && key.elementAt(1).equals(edited.elementAt(1)))
				{
					contactHistoryModel.keys.setElementAt(edited, r);
					contactHistoryModel.setRow(r, (String) editedUsers.elementAt(i));
					if (!contactHistoryModel.modifiedRows.contains(Integer.valueOf(r)))
						contactHistoryModel.modifiedRows.addElement(Integer.valueOf(r));
				}
			}
		}

		JOptionPane.showMessageDialog(parentFrame, files.length + " email(s) have been imported", "Import Emails",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private static void importEmail(long contactID, String emailAddress, File file) throws Exception
	{
		MimeMessage email;
		// The message is parsed fully from the stream, so the file is closed before any of its
		// parts are read.
		InputStream input = new FileInputStream(file);
		try
		{
			email = new MimeMessage(Session.getInstance(new Properties()), input);
		}
		finally
		{
			input.close();
		}

		String from = getAddresses(email.getFrom());
		int madeOrReceived = Params.contactDirection_SENT_MADE;
		// An email counts as received when its From header contains the contact's address as a
		// case-insensitive substring; a blank or null address always records it as sent.
		if ((emailAddress != null) && !emailAddress.trim().equals("") &&
			from.toLowerCase().contains(emailAddress.trim().toLowerCase()))
			madeOrReceived = Params.contactDirection_RECEIVED;

		Calendar dateTime = Calendar.getInstance();
		// A message with no Date header is recorded at the current time.
		if (email.getSentDate() != null) dateTime.setTime(email.getSentDate());

		Vector<File> attachments = new Vector<File>();
		String[] message = {null, null};
		try
		{
			readParts(email, message, attachments);

			String text = message[0];
			if ((text == null) && (message[1] != null))
				text = "<pre>" + message[1].replace("&", "&amp;").replace("<", "&lt;") + "</pre>";

			saveEmail(contactID, dateTime, madeOrReceived,
					getAddresses(email.getRecipients(Message.RecipientType.TO)),
					getAddresses(email.getRecipients(Message.RecipientType.CC)),
					getAddresses(email.getRecipients(Message.RecipientType.BCC)),
					from, email.getSubject(), text, attachments, Params.emailImportanceType_NORMAL, null);
		}
		finally
		{
			// Runs even when saving fails; each attachment sits in its own temporary directory, so
			// deleting the file leaves that directory empty for its own delete.
			for (int i = 0; i < attachments.size(); i++)
			{
				attachments.elementAt(i).delete();
				attachments.elementAt(i).getParentFile().delete();
			}
		}
	}

	/**
	 * Find the HTML text (message[0]), the plain text (message[1]) and the attached files of a
	 * message part; attachments are written to the temporary directory.
	 */
	private static void readParts(Part part, String[] message, Vector<File> attachments) throws Exception
	{
		// Walks multipart messages recursively; the first HTML part and the first plain text part
		// win, and later ones are ignored.
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
			{
				readParts(multipart.getBodyPart(i), message, attachments);
			}
		}
		else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || (part.getFileName() != null))
		{
			// A new directory per attachment keeps two attachments with the same name apart.
			File directory = Files.createTempDirectory("attachment").toFile();
			String fileName = (part.getFileName() != null) ? MimeUtility.decodeText(part.getFileName()) : "attachment";
			// getName() keeps only the last path element of the decoded name, so the file is
			// written inside its directory.
			File file = new File(directory, new File(fileName).getName());
			Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			attachments.addElement(file);
		}
		else if (part.isMimeType("text/html") && (message[0] == null))
			message[0] = (String) part.getContent();
		else if (part.isMimeType("text/plain") && (message[1] == null))
			message[1] = (String) part.getContent();
	}

	private static String getAddresses(jakarta.mail.Address[] addresses)
	{
		// A missing header gives an empty string rather than null.
		return (addresses == null) ? "" : InternetAddress.toString(addresses);
	}

	/**
	 * Record an email sent to the contact (with a copy of its attachments) and commit.
	 * Nothing is recorded without a contact.
	 */
	public static void saveContactEmailHistory(long contactID, String toList, String ccList, String bccList,
			String fromList, String subject, String message, Vector attachments, int importance,
			String standardLetterName) throws Exception
	{
		// A contact ID of 0 means no contact, and nothing is written.
		if (contactID == 0) return;

		try
		{
			saveEmail(contactID, Calendar.getInstance(), Params.contactDirection_SENT_MADE, toList, ccList, bccList,
					fromList, subject, message, attachments, importance, standardLetterName);
			DatabaseManager.commit("db");
		}
		catch (Exception ex)
		{
			DatabaseManager.rollback("db");
			throw ex;
		}
	}

	/**
	 * Record a letter written to the contact and commit. Nothing is recorded without a contact.
	 */
	public static void saveContactLetterHistory(long contactID, String standardLetterName, String letterText)
			throws Exception
	{
		if (contactID == 0) return;

		// A blank standard letter name is stored as null.
		if ((standardLetterName != null) && standardLetterName.trim().equals("")) standardLetterName = null;

		try
		{
			long letterID = IDGenerator.getID("tblLetter", "ID");

			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" insert into tblLetter (ID, StandardLetterName, LetterText) values (?, ?, ?)");
			statement.setLong(1, letterID);
			statement.setString(2, standardLetterName);
			statement.setString(3, letterText);
			statement.executeUpdate();
			statement.close();

			// The entry links the letter through letterID with emailID 0, and its notes hold the
			// standard letter name.
			saveHistory(contactID, Calendar.getInstance(), Params.contactType_LETTER, Params.contactDirection_SENT_MADE,
					standardLetterName, 0, letterID);

			DatabaseManager.commit("db");
		}
		catch (SQLException ex)
		{
			DatabaseManager.rollback("db");
			// SQL errors are rewrapped with their state and vendor code after the rollback.
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
		catch (Exception ex)
		{
			DatabaseManager.rollback("db");
			throw ex;
		}
	}

	/**
	 * Insert an email, its attachments (Files or file paths) and its history entry; the caller
	 * commits.
	 */
	private static void saveEmail(long contactID, Calendar dateTime, int madeOrReceived, String toList,
			String ccList, String bccList, String fromList, String subject, String message, Vector attachments,
			int importance, String standardLetterName) throws Exception
	{
		if ((standardLetterName != null) && standardLetterName.trim().equals("")) standardLetterName = null;

		try
		{
			long emailID = IDGenerator.getID("tblEmail", "ID");

			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" insert into tblEmail" +
					"   (ID," +
					"    FromList," +
					"    ToList," +
					"    CCList," +
					"    BCCList," +
					"    Subject," +
					"    Message," +
					"    Importance," +
					"    StandardLetterName) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statement.setLong(1, emailID);
			statement.setString(2, fromList);
			statement.setString(3, toList);
			statement.setString(4, ccList);
			statement.setString(5, bccList);
			statement.setString(6, subject);
			statement.setString(7, message);
			statement.setInt(8, importance);
			statement.setString(9, standardLetterName);
			statement.executeUpdate();
			statement.close();

			if (attachments != null)
			{
				statement = DatabaseManager.prepareStatement("db",
						" insert into tblEmailAttachment (EmailID, AttachmentID, Filename, Attachment) values (?, ?, ?, ?)");

				// Attachments are numbered from 1 in list order; each element is a File or
				// anything whose toString() is a file path, and the whole file goes into the
				// Attachment column.
				for (int i = 0; i < attachments.size(); i++)
				{
					Object attachment = attachments.elementAt(i);
					File file = (attachment instanceof File) ? (File) attachment : new File(attachment.toString());

					statement.setLong(1, emailID);
					statement.setInt(2, i + 1);
					statement.setString(3, file.getName());
					statement.setBytes(4, Files.readAllBytes(file.toPath()));
					statement.executeUpdate();
				}

				statement.close();
			}

			// The email's subject becomes the entry's notes, and letterID is 0.
			saveHistory(contactID, dateTime, Params.contactType_EMAIL, madeOrReceived, subject, emailID, 0);
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
	}

	private static void saveHistory(long contactID, Calendar dateTime, int contactType, int madeOrReceived,
			String contactNotes, long emailID, long letterID) throws SQLException
	{
		// Entries are numbered per contact: with IDs 1 to 4 the new one gets 5, and with none
		// max() is null, getInt returns 0 and the first gets 1.
		int ID = 0;

		PreparedStatement statement = DatabaseManager.prepareStatement("db",
				" select max(ID) from tblContactHistory where ContactID = ?");
		statement.setLong(1, contactID);
		ResultSet resultSet = statement.executeQuery();
		if (resultSet.next()) ID = resultSet.getInt(1);
		resultSet.close();
		statement.close();

		statement = DatabaseManager.prepareStatement("db",
				" insert into tblContactHistory" +
				"   (ContactID," +
				"    ID," +
				"    ContactDateTime," +
				"    ContactType," +
				"    MadeOrReceived," +
				"    UserID," +
				"    ContactNotes," +
				"    EmailID," +
				"    LetterID) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
		statement.setLong(1, contactID);
		statement.setInt(2, ID + 1);
		// Dropping milliseconds stores whole seconds: a time 12,345 ms past an epoch second is
		// stored at 12,000 ms.
		statement.setTimestamp(3, new Timestamp(dateTime.getTimeInMillis() / 1000 * 1000));
		statement.setInt(4, contactType);
		statement.setInt(5, madeOrReceived);
		// The entry is stamped with the user currently signed in.
		statement.setString(6, Params.userID);
		statement.setString(7, contactNotes);
		statement.setLong(8, emailID);
		statement.setLong(9, letterID);
		statement.executeUpdate();
		statement.close();
	}

	class ContactHistoryModel extends AbstractTableModel
	{
		String[]				columnNames		= {"Date/Time", "Contact", "Type", "Sent/Recd", "User", "Notes"};
		/**
		 * keys: [Long contactID, Integer ID, Calendar dateTime, Integer contactType,
		 * Integer madeOrReceived, String userID, String notes, String filename, Long emailID,
		 * Long letterID, String contact's email address, String contact name]
		 */
		Vector<Vector<Object>>	rows			= new Vector<Vector<Object>>();
		Vector<Vector<Object>>	keys			= new Vector<Vector<Object>>();
		/**
		 * Indices into keys and rows of the entries changed since the last load or save, each
		 * listed once.
		 */
		Vector<Integer>			modifiedRows	= new Vector<Integer>();

		/**
		 * Ordered newest first, then by contact, then by entry ID descending; an entry with no
		 * date gives a null Calendar.
		 */
		void executeQuery() throws Exception
		{
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db",
						" select tblContactHistory.ContactID," +
						"        tblContactHistory.ID," +
						"        tblContactHistory.ContactDateTime," +
						"        tblContactHistory.ContactType," +
						"        tblContactHistory.MadeOrReceived," +
						"        tblContactHistory.UserID," +
						"        tblContactHistory.ContactNotes," +
						"        tblContactHistory.Filename," +
						"        tblContactHistory.EmailID," +
						"        tblContactHistory.LetterID," +
						"        tblContact.EmailAddress," +
						"        tblContact.Salutation," +
						"        tblContact.Forenames," +
						"        tblContact.Surname," +
						"        tblUser.UserName" +
						" from   tblContactHistory" +
						"        join tblContact on tblContact.ID = tblContactHistory.ContactID" +
						"        left join tblUser on tblUser.UserID = tblContactHistory.UserID" +
						" where  tblContact.ParentID = ?" +
						" and    tblContact.ParentType = ?" +
						" order by tblContactHistory.ContactDateTime desc, tblContactHistory.ContactID, tblContactHistory.ID desc");
				statement.setLong(1, parentID);
				statement.setInt(2, parentType);
				ResultSet resultSet = statement.executeQuery();

				while (resultSet.next())
				{
					Calendar dateTime = null;
					Timestamp timestamp = resultSet.getTimestamp(3);
					if (timestamp != null)
					{
						dateTime = Calendar.getInstance();
						dateTime.setTime(timestamp);
					}

					Vector<Object> key = new Vector<Object>();
					key.addElement(Long.valueOf(resultSet.getLong(1)));
					key.addElement(Integer.valueOf(resultSet.getInt(2)));
					key.addElement(dateTime);
					key.addElement(Integer.valueOf(resultSet.getInt(4)));
					key.addElement(Integer.valueOf(resultSet.getInt(5)));
					key.addElement(trim(resultSet.getString(6)));
					key.addElement(trim(resultSet.getString(7)));
					key.addElement(trim(resultSet.getString(8)));
					key.addElement(Long.valueOf(resultSet.getLong(9)));
					key.addElement(Long.valueOf(resultSet.getLong(10)));
					key.addElement(trim(resultSet.getString(11)));
					// Key 11 is the contact name built from salutation, forenames and surname,
					// which the Contact column shows.
					key.addElement(Params.formatName(trim(resultSet.getString(12)), trim(resultSet.getString(13)),
							trim(resultSet.getString(14))));
					keys.addElement(key);

					rows.addElement(new Vector<Object>());
					// The user name may be null through the left join, in which case setRow shows
					// the user ID instead.
					setRow(rows.size() - 1, trim(resultSet.getString(15)));
				}

				resultSet.close();
				statement.close();
			}
			catch (SQLException ex)
			{
				throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
						+ "] Database error code:" + ex.getErrorCode()));
			}

			fireTableDataChanged();
		}

		/**
		 * Set the shown values of a row from its keys.
		 */
		void setRow(int row, String userName)
		{
			// Rebuilds the six shown values from the key, so a row always reflects its key after
			// an edit or a reload.
			Vector<Object> key = keys.elementAt(row);

			LightDateTimeField dateTime = new LightDateTimeField();
			dateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
					Params.dateTimeDBFormat);
			dateTime.setDateTime((Calendar) key.elementAt(2));

			int contactType = ((Integer) key.elementAt(3)).intValue();
			int madeOrReceived = ((Integer) key.elementAt(4)).intValue();

			Vector<Object> values = rows.elementAt(row);
			values.removeAllElements();
			values.addElement(dateTime.getText());
			values.addElement(key.elementAt(11));
			// A type or direction code outside its label array shows as blank rather than failing.
			values.addElement((contactType >= 0 && contactType < Params.contactTypes.length)
					? Params.contactTypes[contactType] : "");
			values.addElement((madeOrReceived >= 0 && madeOrReceived < Params.contactDirectionsShort.length)
					? Params.contactDirectionsShort[madeOrReceived] : "");
			values.addElement((userName != null) ? userName : key.elementAt(5));
			values.addElement(key.elementAt(6));

			fireTableRowsUpdated(row, row);
		}

		void clear()
		{
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
			fireTableDataChanged();
		}

		/**
		 * One prepared update is reused for every marked row; unlike saveHistory, the time is
		 * written with its milliseconds.
		 */
		void save() throws Exception
		{
			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db",
						" update tblContactHistory" +
						" set    ContactDateTime = ?," +
						"        ContactType = ?," +
						"        MadeOrReceived = ?," +
						"        UserID = ?," +
						"        ContactNotes = ?," +
						"        Filename = ?" +
						" where  ContactID = ?" +
						" and    ID = ?");

				for (int i = 0; i < modifiedRows.size(); i++)
				{
					Vector<Object> key = keys.elementAt(modifiedRows.elementAt(i).intValue());
					Calendar dateTime = (Calendar) key.elementAt(2);

					if (dateTime == null)
						statement.setNull(1, Types.TIMESTAMP);
					else
						statement.setTimestamp(1, new Timestamp(dateTime.getTimeInMillis()));
					statement.setInt(2, ((Integer) key.elementAt(3)).intValue());
					statement.setInt(3, ((Integer) key.elementAt(4)).intValue());
					statement.setString(4, (String) key.elementAt(5));
					statement.setString(5, (String) key.elementAt(6));
					statement.setString(6, (String) key.elementAt(7));
					statement.setLong(7, ((Long) key.elementAt(0)).longValue());
					statement.setInt(8, ((Integer) key.elementAt(1)).intValue());
					statement.executeUpdate();
				}

				statement.close();
			}
			catch (SQLException ex)
			{
				throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
						+ "] Database error code:" + ex.getErrorCode()));
			}

			// Reached only when every update succeeded, so a failed save keeps the rows marked for
			// another try.
			modifiedRows = new Vector<Integer>();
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

		public boolean isCellEditable(int row, int column)
		{
			// Entries are changed only through the details dialog, never in the cells.
			return false;
		}

		public Object getValueAt(int row, int column)
		{
			return rows.elementAt(row).elementAt(column);
		}
	}

	/**
	 * Keeps null as null, so a missing column stays distinct from a blank one.
	 */
	private static String trim(String value)
	{
		return (value == null) ? null : value.trim();
	}
}
