/*
 * Builds and runs a Swing window for one task and its optional follow-up, stored in tblTask and
 * tblTaskBrand on the "db" connection. createDialog first reloads users and brands into vectors
 * shared with two TaskFields sets, which index into them, so it must run before any field is set;
 * addDetails and viewDetails call it, and find reads a task and passes it to viewDetails.
 * ContactChooser, a modal contact search, reports back through showContact, which sets the
 * contactID that both tasks are written with. Ok and Cancel reach the parent by reflection, and
 * save with writeTask writes the rows without committing.
 */
package com.welrira.axiom;

import com.toedter.calendar.JDateChooser;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Title:		TaskDetails
 * Description:	Window that adds (mode 1) or shows and edits (mode 0) one task: its contact, type,
 *				date, time, duration, user, reminder, brands discussed, notes, post-task notes and
 *				closed flag, and on request a follow-up task for the same contact. Ok calls the
 *				parent's public saveDetails(Byte mode, Integer taskID), which reads the values
 *				through the getters and writes them, and then dialogClosed(Byte, Integer); Cancel
 *				and the window's close button call dialogClosed alone, and close() shuts the window
 *				without calling back. taskTypes holds the type names by tblTask.TaskType code.
 */
public class TaskDetails
{
	/** Task type names by tblTask.TaskType code; 0 is the blank entry. */
	public static final String[] taskTypes = {"", "Visit", "Meeting", "Telephone call", "Email", "Letter",
			"Presentation", "Account review", "Stock check", "Merchandising", "Promotion", "Listing",
			"Order", "Complaint", "Training", "Retail Tasting"};

	/** Reminder choices: minutes before the task time, and their names. */
	private static final int[] reminderMinutes = {0, 5, 10, 15, 30, 60, 120, 240, 1440, 2880, 10080};
	/**
	 * Parallel to reminderMinutes, so name i describes minute value i; TaskFields copies the
	 * minutes into its own vector, so a combo index maps back to minutes.
	 */
	private static final String[] reminderNames = {"at the task time", "5 minutes before", "10 minutes before",
			"15 minutes before", "30 minutes before", "1 hour before", "2 hours before", "4 hours before",
			"1 day before", "2 days before", "1 week before"};

	/**
	 * The one mode value the code compares against; the Dismissed box is shown only in this mode.
	 */
	private static final byte mode_VIEW = 0;

	/**
	 * Reached only through reflection in callParent.
	 */
	private Object				parent;
	/**
	 * Passed unchanged to the parent's callbacks together with taskID.
	 */
	private byte				mode;
	/**
	 * 0 means the task is not yet stored; save replaces it with the new ID.
	 */
	private int					taskID;
	private JFrame				parentFrame;
	private boolean				enableViewClient;
	private JFrame				dialog;
	/**
	 * Set by callParent and read by okay straight after, so a failed save keeps the window open.
	 */
	private boolean				callFailed;

	/**
	 * 0 means no contact chosen, in which case getClient returns zeros without a query; save
	 * writes this value for both the task and its follow-up.
	 */
	private long				contactID				= 0;
	private TextField			contact					= new TextField(35);
	private JButton				chooseContact			= new JButton("Choose ...");
	private JButton				viewClient				= new JButton("View client");
	/**
	 * Built anew by each createDialog call and null before then, so the getters work only after
	 * addDetails or viewDetails.
	 */
	private TaskFields			task;
	private JCheckBox			reminderDismissed		= new JCheckBox("Dismissed");
	private JCheckBox			closed					= new JCheckBox("Task closed");
	private JList<String>		brands					= new JList<String>();
	private TextArea			postTaskNotes			= new TextArea(4, 45);
	private JCheckBox			newTask					= new JCheckBox("Create a follow-up task for the contact");
	private TaskFields			followUp;

	/**
	 * Same order as brandNames, which is the brand list's data, so a list index is also an index
	 * into this vector.
	 */
	private Vector<Long>		brandIDs				= new Vector<Long>();
	private Vector<String>		brandNames				= new Vector<String>();
	/**
	 * Same order as userNames, which feeds both user combos; setUser appends to both vectors
	 * together to keep them aligned.
	 */
	private Vector<String>		userIDs					= new Vector<String>();
	private Vector<String>		userNames				= new Vector<String>();


	/**
	 * Stores the arguments and builds nothing; the window appears only through addDetails,
	 * viewDetails or find.
	 */
	public TaskDetails(Object parent, byte mode, int taskID, JFrame frame, boolean enableViewClient)
	{
		this.parent = parent;
		this.mode = mode;
		this.taskID = taskID;
		this.parentFrame = frame;
		this.enableViewClient = enableViewClient;
	}


	/**
	 * A new task for the current user, today at 09:00.
	 */
	public void addDetails()
	{
		addDetails(new Date(), "09:00");
	}


	/**
	 * A new task for the current user on the date at the time ("HH:mm").
	 */
	public void addDetails(Date date, String time)
	{
		// createDialog runs first because it creates task and followUp, which the next lines fill.
		createDialog("Add Task");
		task.date.setDate(date);
		task.time.setSelectedItem(time);
		// The follow-up starts on the same date as the task.
		followUp.date.setDate(date);
		dialog.setVisible(true);
	}


	/**
	 * Shows a task read by the caller. brandsDiscussed names the brands of brandIDs, which are
	 * the ones selected.
	 */
	public void viewDetails(long contactID, String contactName, int taskType, Calendar taskDate, Calendar taskTime,
			int duration, String userID, String notes, String postNotes, boolean reminder, int reminderValue,
			boolean dismissed, boolean closed, String brandsDiscussed, Vector<Long> brandIDs)
	{
		// Builds fresh fields and reloads users and brands before the values below are put into
		// them.
		createDialog("Task Details");
		this.contactID = contactID;
		contact.setText(contactName);
		// An out-of-range code leaves the type combo as TaskFields built it.
		if (taskType >= 0 && taskType < taskTypes.length) task.type.setSelectedIndex(taskType);
		if (taskDate != null) task.date.setDate(taskDate.getTime());
		// Formats the stored time as HH:mm; for example 14:05 gives "14:05", which is not one of
		// the 15-minute items but is still shown because the time combo is editable.
		if (taskTime != null) task.time.setSelectedItem(String.format("%02d:%02d",
				taskTime.get(Calendar.HOUR_OF_DAY), taskTime.get(Calendar.MINUTE)));
		task.duration.setValue(duration);
		// A user ID missing from tblUser is added to the list so that it can still be shown.
		task.setUser(userID);
		task.notes.setText(notes);
		task.reminder.setSelected(reminder);
		// A value outside the fixed choices, such as 45, is added as an extra choice.
		task.setReminderValue(reminderValue);
		reminderDismissed.setSelected(dismissed);
		this.closed.setSelected(closed);
		postTaskNotes.setText(postNotes);
		if (taskDate != null) followUp.date.setDate(taskDate.getTime());

		Vector<Integer> selected = new Vector<Integer>();
		for (Long brandID : brandIDs)
		{
			// The parameter brandIDs shadows the field, so this.brandIDs is the list's order; an
			// ID not among the listed brands is skipped.
			if (this.brandIDs.indexOf(brandID) >= 0) selected.addElement(this.brandIDs.indexOf(brandID));
		}
		int[] indices = new int[selected.size()];
		for (int i = 0; i < indices.length; i++) indices[i] = selected.elementAt(i);
		// Selects every list row whose brand was stored for the task.
		brands.setSelectedIndices(indices);

		// Called again now that contactID is set, because createDialog ran with the previous
		// contact.
		updateViewClient();
		dialog.setVisible(true);
	}


	/**
	 * Loads the task from tblTask (with its contact, the contact's customer or warehouse and its
	 * brands) and shows it.
	 */
	void find(long taskID) throws Exception
	{
		// Left joins keep the task row even without a contact; coalesce takes the customer's
		// trading name for ParentType 4 contacts and the warehouse name for ParentType 3.
		String query =
			" select tblTask.ContactID, tblContact.Salutation, tblContact.Forenames, tblContact.Surname," +
			"        tblContact.Telephone, coalesce(tblCustomer.TradingName, tblWarehouse.Name)," +
			"        tblTask.TaskType, tblTask.TaskDate, tblTask.TaskTime, tblTask.TaskDuration, tblTask.UserID," +
			"        tblTask.Notes, tblTask.PostTaskNotes, tblTask.Reminder, tblTask.ReminderValue," +
			"        tblTask.ReminderDismissed, tblTask.Closed" +
			" from   ((tblTask left join tblContact on tblContact.ID = tblTask.ContactID)" +
			"        left join tblCustomer on tblContact.ParentType = 4 and tblCustomer.ID = tblContact.ParentID)" +
			"        left join tblWarehouse on tblContact.ParentType = 3 and tblWarehouse.ID = tblContact.ParentID" +
			" where  tblTask.ID = ?";
		String brandQuery =
			" select tblBrand.ID, tblBrand.Name" +
			" from   tblTaskBrand, tblBrand" +
			" where  tblBrand.ID = tblTaskBrand.BrandID" +
			" and    tblTaskBrand.TaskID = ?";

		PreparedStatement statement = null;
		try
		{
			statement = DatabaseManager.prepareStatement("db", query);
			statement.setLong(1, taskID);
			ResultSet resultSet = statement.executeQuery();
			// A deleted task stops the load here with a message instead of showing empty fields.
			if (!resultSet.next()) throw new Exception("The task no longer exists");

			// The contact's name with its customer or warehouse after a comma; a non-blank
			// telephone is then appended as " (Tel:...)".
			String contactName = contactName(resultSet.getString(2), resultSet.getString(3), resultSet.getString(4),
					resultSet.getString(6));
			String telephone = trim(resultSet.getString(5));
			if (!telephone.equals("")) contactName += " (Tel:" + telephone + ")";
			// calendar returns null for a null column, and viewDetails then leaves the date or
			// time as it is.
			Calendar taskDate = calendar(resultSet.getDate(8));
			Calendar taskTime = calendar(resultSet.getTimestamp(9));
			long contact = resultSet.getLong(1);
			int taskType = resultSet.getInt(7);
			int duration = resultSet.getInt(10);
			String userID = trim(resultSet.getString(11));
			String notes = trim(resultSet.getString(12));
			String postNotes = trim(resultSet.getString(13));
			// Flags are stored as "T" or "F"; any other value, including null, reads as false.
			boolean reminder = "T".equals(resultSet.getString(14));
			int reminderValue = resultSet.getInt(15);
			boolean dismissed = "T".equals(resultSet.getString(16));
			boolean taskClosed = "T".equals(resultSet.getString(17));
			resultSet.close();
			// Closed here because the variable is reused below, so the finally block only closes
			// the brand statement.
			statement.close();

			String brandsDiscussed = "";
			Vector<Long> brandIDs = new Vector<Long>();
			statement = DatabaseManager.prepareStatement("db", brandQuery);
			statement.setLong(1, taskID);
			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				brandIDs.addElement(resultSet.getLong(1));
				// Joins names with ", "; for brands A and B the string becomes "A, B".
				if (!brandsDiscussed.equals("")) brandsDiscussed += ", ";
				brandsDiscussed += trim(resultSet.getString(2));
			}
			resultSet.close();

			viewDetails(contact, contactName, taskType, taskDate, taskTime, duration, userID, notes, postNotes,
					reminder, reminderValue, dismissed, taskClosed, brandsDiscussed, brandIDs);
		}
		catch (SQLException ex)
		{
			// Adds the SQL state and vendor code to the message, for both this method and the code
			// that shows it.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		finally
		{
			if (statement != null) statement.close();
		}
	}


	/**
	 * Writes the task (a new row when its ID is 0), its brands and any follow-up task, without
	 * committing. New IDs are taken before any row of tblTask is written, so IDGenerator's connection
	 * is never held while tblTask rows of "db" stay locked (MyTasks reads tblTask on it).
	 * @return the task's ID
	 */
	long save() throws Exception
	{
		long id = taskID;
		// An existing task keeps its ID; only an added one takes a new ID.
		if (id == 0) id = IDGenerator.getID("tblTask", "ID");
		long followUpID = 0;
		// The follow-up always becomes a new row.
		if (getNewTask()) followUpID = IDGenerator.getID("tblTask", "ID");

		// Whether to update depends on the ID the window was opened with, not on id, so an added
		// task is inserted.
		writeTask(taskID != 0, id, task, getReminderDismissed(), getClosed(), getPostTaskNotes(),
				getBrandsDiscussedIDs());
		// The follow-up is written for the same contact, not dismissed, not closed, with no
		// post-task notes and no brands.
		if (followUpID != 0) writeTask(false, followUpID, followUp, false, false, "", new Vector<Long>());

		// Keeps the new ID, so a later save from this window updates that row instead of inserting
		// another.
		taskID = (int) id;
		return id;
	}


	private void writeTask(boolean update, long id, TaskFields fields, boolean dismissed, boolean taskClosed,
			String postNotes, Vector<Long> brandIDs) throws Exception
	{
		// Both statements take the values in the same order, the ID last.
		String sql = update
			? " update tblTask set ContactID = ?, TaskType = ?, TaskDate = ?, TaskTime = ?, TaskDuration = ?," +
			  " UserID = ?, Reminder = ?, ReminderValue = ?, ReminderDateTime = ?, ReminderDismissed = ?," +
			  " Closed = ?, Notes = ?, PostTaskNotes = ? where ID = ?"
			: " insert into tblTask (ContactID, TaskType, TaskDate, TaskTime, TaskDuration, UserID, Reminder," +
			  " ReminderValue, ReminderDateTime, ReminderDismissed, Closed, Notes, PostTaskNotes, ID)" +
			  " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// The reminder falls due the chosen number of minutes before the task time.
		Calendar taskTime = fields.getTime();
		// Copied so that moving the reminder back does not shift taskTime, which is written to
		// TaskTime; the task's time must parse, since getTime returns null otherwise and check
		// rejects that case.
		Calendar reminderTime = (Calendar) taskTime.clone();
		// For example a 09:00 task with 15 minutes chosen has its reminder at 08:45;
		// ReminderDateTime is written even when Reminder is off.
		reminderTime.add(Calendar.MINUTE, -fields.getReminderValue());

		PreparedStatement statement = null;
		try
		{
			statement = DatabaseManager.prepareStatement("db", sql);
			statement.setLong(1, contactID);
			// The combo index is the tblTask.TaskType code, since the combo lists taskTypes in
			// order.
			statement.setInt(2, fields.type.getSelectedIndex());
			// getDate is truncated to midnight, so only the day is stored in TaskDate.
			statement.setDate(3, new java.sql.Date(fields.getDate().getTimeInMillis()));
			statement.setTimestamp(4, new Timestamp(taskTime.getTimeInMillis()));
			statement.setInt(5, fields.getDuration());
			statement.setString(6, fields.getUserID());
			statement.setString(7, fields.reminder.isSelected() ? "T" : "F");
			statement.setInt(8, fields.getReminderValue());
			statement.setTimestamp(9, new Timestamp(reminderTime.getTimeInMillis()));
			statement.setString(10, dismissed ? "T" : "F");
			statement.setString(11, taskClosed ? "T" : "F");
			statement.setString(12, fields.notes.getText().trim());
			statement.setString(13, postNotes.trim());
			statement.setLong(14, id);
			statement.executeUpdate();
			statement.close();

			// Removing all the task's brands first and then inserting the selected ones replaces
			// the set; for a new row the delete matches nothing.
			statement = DatabaseManager.prepareStatement("db", " delete from tblTaskBrand where TaskID = ?");
			statement.setLong(1, id);
			statement.executeUpdate();
			statement.close();

			// One prepared insert is reused for every brand, and the finally block closes it.
			statement = DatabaseManager.prepareStatement("db", " insert into tblTaskBrand (TaskID, BrandID) values (?, ?)");
			for (Long brandID : brandIDs)
			{
				statement.setLong(1, id);
				statement.setLong(2, brandID);
				statement.executeUpdate();
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		finally
		{
			// Closes whichever statement is still open, including after an error.
			if (statement != null) statement.close();
		}
	}


	/**
	 * Sets the task's contact. client, when not empty, names the contact's customer or
	 * warehouse.
	 */
	public void showContact(Long contactID, String name, String client)
	{
		this.contactID = contactID.longValue();
		// Shown as "name, client"; a null or empty client gives just the name.
		contact.setText(name + (client == null || client.equals("") ? "" : ", " + client));
		// Moves the caret to the start, so the beginning of a long entry is what shows in the
		// field.
		contact.setCaretPosition(0);
		// Re-checks the new contact so View client is enabled only when the contact belongs to a
		// customer.
		updateViewClient();
	}


	/**
	 * Shuts the window without calling the parent.
	 */
	public void close()
	{
		// dialog is null if the window was never built.
		if (dialog != null) dialog.dispose();
	}


	public long getContactID()					{ return contactID; }
	public String getContactDetails()			{ return contact.getText(); }
	/**
	 * The type's code in tblTask.TaskType; 0 is the blank entry.
	 */
	public int getTaskType()					{ return task.type.getSelectedIndex(); }
	/**
	 * The task date at midnight, or null when no date is set.
	 */
	public Calendar getTaskDate()				{ return task.getDate(); }
	/**
	 * Null when there is no date or the time typed is not a valid HH:mm.
	 */
	public Calendar getTaskTime()				{ return task.getTime(); }
	public int getTaskDuration()				{ return task.getDuration(); }
	/**
	 * Falls back to the current user when nothing is selected.
	 */
	public String getUserID()					{ return task.getUserID(); }
	public String getUserName()					{ return task.getUserName(); }
	public String getTaskNotes()				{ return task.notes.getText(); }
	public String getPostTaskNotes()			{ return postTaskNotes.getText(); }
	public boolean getReminder()				{ return task.reminder.isSelected(); }
	public int getReminderValue()				{ return task.getReminderValue(); }
	public boolean getReminderDismissed()		{ return reminderDismissed.isSelected(); }
	public boolean getClosed()					{ return closed.isSelected(); }

	public Vector<Long> getBrandsDiscussedIDs()
	{
		Vector<Long> selected = new Vector<Long>();
		// The list's indices match brandIDs, because its data is brandNames in the same order.
		for (int i : brands.getSelectedIndices()) selected.addElement(brandIDs.elementAt(i));
		return selected;
	}

	/**
	 * The selected brands' names, joined with ", ".
	 */
	public String getBrandsDiscussed()
	{
		return String.join(", ", brands.getSelectedValuesList());
	}

	public boolean getNewTask()					{ return newTask.isSelected(); }
	public int getNewTaskType()					{ return followUp.type.getSelectedIndex(); }
	public Calendar getNewTaskDate()			{ return followUp.getDate(); }
	public Calendar getNewTaskTime()			{ return followUp.getTime(); }
	public int getNewTaskDuration()				{ return followUp.getDuration(); }
	public String getNewUserID()				{ return followUp.getUserID(); }
	public String getNewUserName()				{ return followUp.getUserName(); }
	public String getNewTaskNotes()				{ return followUp.notes.getText(); }
	/**
	 * Always empty, matching the empty post-task notes that save writes for a follow-up.
	 */
	public String getNewPostTaskNotes()			{ return ""; }
	public boolean getNewReminder()				{ return followUp.reminder.isSelected(); }
	public int getNewReminderValue()			{ return followUp.getReminderValue(); }


	/**
	 * Called by CustomerDetails, opened by View client; the task shows nothing of the customer
	 * that saving can change.
	 */
	public void customerSaved(Integer rowID, Long customerID, String name, String address, String contactDetails,
			String type)
	{
	}

	public void dialogClosed()
	{
	}


	private void createDialog(String title)
	{
		// Loaded before TaskFields are built, since their user combo and initial selection read
		// userNames and userIDs; both loads clear the vectors first, so calling this again does
		// not add duplicates.
		getUsers();
		getBrands();
		task = new TaskFields();
		followUp = new TaskFields();

		dialog = new JFrame(title);
		dialog.setIconImage(Params.iconImage);
		// The close button goes through cancel, so the parent still receives dialogClosed.
		dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});

		contact.setEditable(false);
		chooseContact.setToolTipText("Choose the contact");
		chooseContact.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The chooser is modal, and its constructor shows it and returns only after it is
				// closed.
				new ContactChooser();
			}
		});
		viewClient.setToolTipText("Show the contact's customer");
		viewClient.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				viewClient();
			}
		});
		// In add mode contactID is still 0, so View client starts disabled.
		updateViewClient();

		brands.setListData(brandNames);
		brands.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		brands.setVisibleRowCount(4);
		reminderDismissed.setVisible(mode == mode_VIEW);

		JPanel contactPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		contactPanel.add(contact);
		contactPanel.add(chooseContact);
		contactPanel.add(viewClient);

		JPanel taskPanel = new JPanel(new GridBagLayout());
		int row = 0;
		addRow(taskPanel, row++, "Contact: ", contactPanel);
		// addRows returns the next free row, so the rows below follow the shared fields.
		row = task.addRows(taskPanel, row);
		addRow(taskPanel, row++, "", closed);
		addRow(taskPanel, row++, "Brands discussed: ", new JScrollPane(brands));
		addRow(taskPanel, row++, "Post-task notes: ", new JScrollPane(postTaskNotes));
		taskPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Follow-up fields stay disabled until the box is ticked; okay checks them only when it is
		// ticked.
		followUp.setEnabled(false);
		newTask.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				followUp.setEnabled(newTask.isSelected());
			}
		});
		JPanel followUpPanel = new JPanel(new GridBagLayout());
		row = 0;
		addRow(followUpPanel, row++, "", newTask);
		// The returned row is not needed because nothing follows the follow-up fields.
		followUp.addRows(followUpPanel, row);
		followUpPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		JPanel followUpTop = new JPanel(new BorderLayout());
		followUpTop.add(followUpPanel, BorderLayout.NORTH);

		JTabbedPane tabs = new JTabbedPane();
		tabs.add("Task", taskPanel);
		tabs.add("Follow-up task", followUpTop);

		JButton okay = new JButton("Ok");
		okay.setMnemonic('O');
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				okay();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				cancel();
			}
		});
		// One column with as many rows as needed, so Ok sits above Cancel.
		JPanel buttonBox = new JPanel(new GridLayout(0, 1, 0, 2));
		buttonBox.add(okay);
		buttonBox.add(cancel);
		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.add(buttonBox, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(tabs, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
		dialog.pack();

		// Centred on the main frame
		Point point = parentFrame.getLocation();
		// Places the window's centre at the frame's centre; for example, a frame at x=100 that is
		// 1000 wide and a window 400 wide give x = 100 + 500 - 200 = 400.
		point.translate(parentFrame.getWidth() / 2 - dialog.getWidth() / 2,
				parentFrame.getHeight() / 2 - dialog.getHeight() / 2);
		dialog.setLocation(point);
	}


	/**
	 * Puts the label in the first column and the field in the second, which takes all spare width.
	 */
	private static void addRow(JPanel panel, int row, String label, Component field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
	}


	/**
	 * Checks the fields, then has the parent save the task and closes.
	 */
	private void okay()
	{
		// The follow-up is checked only when it is to be created, and its messages name it as the
		// follow-up.
		String error = task.check("");
		if (error == null && getNewTask()) error = followUp.check("follow-up ");
		if (error != null)
		{
			JOptionPane.showMessageDialog(dialog, error, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Saving comes before disposing, so a save that throws keeps the window and its values for
		// another try.
		callParent("saveDetails");
		if (callFailed) return;
		dialog.dispose();
		// Called after dispose, so the parent is told only once the window has gone.
		callParent("dialogClosed");
	}


	private void cancel()
	{
		dialog.dispose();
		callParent("dialogClosed");
	}


	/**
	 * Calls the parent's method(Byte mode, Integer taskID). An error the parent throws is shown and
	 * sets callFailed, so a failed save keeps the window open; a missing method is only printed.
	 */
	private void callParent(String methodName)
	{
		// Reset on each call so that an earlier failure does not block a later Ok.
		callFailed = false;
		try
		{
			// Only a public method taking exactly (Byte, Integer) is found.
			Method method = parent.getClass().getMethod(methodName, new Class[] {Byte.class, Integer.class});
			method.invoke(parent, new Object[] {Byte.valueOf(mode), Integer.valueOf(taskID)});
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		catch (IllegalAccessException ex)
		{
			ex.printStackTrace();
		}
		catch (InvocationTargetException ex)
		{
			callFailed = true;
			// Shows the message of the exception the parent's method threw.
			JOptionPane.showMessageDialog(dialog, ex.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * View client is offered for a customer's contact.
	 */
	private void updateViewClient()
	{
		// Queries tblContact each time, so the state follows the current contactID.
		viewClient.setEnabled(enableViewClient && getClient()[1] == Params.entity_CUSTOMER);
	}


	/**
	 * The contact's parent ID and type (0 and 0 when there is no contact).
	 */
	private long[] getClient()
	{
		long[] client = {0, 0};
		// No contact, no query.
		if (contactID == 0) return client;
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select ParentID, ParentType from tblContact where ID = ?");
			statement.setLong(1, contactID);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next())
			{
				client[0] = resultSet.getLong(1);
				client[1] = resultSet.getInt(2);
			}
			// A failed query leaves the zeros, which disable View client.
			statement.close();
		}
		catch (SQLException ex)
		{
		}
		return client;
	}


	private void viewClient()
	{
		try
		{
			// Opens the customer named by the contact's ParentID, with this window as its parent.
			new CustomerDetails(this).find(0, getClient()[0], false, false);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * tblUser by name. The current user is listed even without a row, as with security off.
	 */
	private void getUsers()
	{
		userIDs.removeAllElements();
		userNames.removeAllElements();
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select UserID, UserName from tblUser order by UserName");
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				String userID = trim(resultSet.getString(1));
				String userName = trim(resultSet.getString(2));
				userIDs.addElement(userID);
				// A user with a blank name is listed by ID.
				userNames.addElement(userName.equals("") ? userID : userName);
			}
			statement.close();
		}
		catch (SQLException ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The current user is put first when tblUser has no row for it, so TaskFields can always
		// select it.
		if (userIDs.indexOf(Params.userID) < 0)
		{
			userIDs.insertElementAt(Params.userID, 0);
			userNames.insertElementAt(Params.userName.equals("") ? Params.userID : Params.userName, 0);
		}
	}


	private void getBrands()
	{
		brandIDs.removeAllElements();
		// Cleared together with brandIDs so the two stay aligned by index.
		brandNames.removeAllElements();
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select ID, Name from tblBrand order by Name");
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				brandIDs.addElement(resultSet.getLong(1));
				brandNames.addElement(trim(resultSet.getString(2)));
			}
			statement.close();
		}
		catch (SQLException ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	static String trim(String value)
	{
		// Null becomes an empty string, so callers can compare with "" without a null check.
		return value == null ? "" : value.trim();
	}


	/**
	 * The contact's name, and after a comma the customer or warehouse when there is one.
	 */
	static String contactName(String salutation, String forenames, String surname, String client)
	{
		String name = Params.formatName(trim(salutation), trim(forenames), trim(surname));
		// Joined only when the client name is not blank after trimming.
		if (!trim(client).equals("")) name += ", " + trim(client);
		return name;
	}


	private static Calendar calendar(Date date)
	{
		if (date == null) return null;
		// A Calendar in the default time zone and locale, set to the same instant.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}


	/**
	 * The fields that a task and its follow-up both have.
	 */
	private class TaskFields
	{
		/**
		 * Built from taskTypes in order, so the selected index is the stored type code.
		 */
		AutoCompleteComboBox	type			= new AutoCompleteComboBox(Arrays.asList(taskTypes));
		JDateChooser			date			= new JDateChooser();
		JComboBox<String>		time			= new JComboBox<String>();
		/**
		 * Starts at 30 minutes, ranges from 0 to 1440, and steps by 15.
		 */
		JSpinner				duration		= new JSpinner(new SpinnerNumberModel(30, 0, 1440, 15));
		/**
		 * Shares the userNames vector, so setUser's additions reach this combo after setDataList.
		 */
		AutoCompleteComboBox	user			= new AutoCompleteComboBox(userNames);
		JCheckBox				reminder		= new JCheckBox("Reminder");
		JComboBox<String>		reminderValue	= new JComboBox<String>(reminderNames);
		TextArea				notes			= new TextArea(4, 45);
		Vector<Integer>			minutes			= new Vector<Integer>();

		TaskFields()
		{
			type.setEditable(true);
			type.setStrict(true);
			user.setEditable(true);
			user.setStrict(true);
			// Selects the current user, whom getUsers always lists.
			user.setSelectedIndex(userIDs.indexOf(Params.userID));
			date.setDateFormatString(Params.getDateFormatString());
			date.getJCalendar().setTodayButtonVisible(true);
			date.setPreferredSize(new Dimension(140, 20));
			// 96 items from 00:00 to 23:45 in 15-minute steps.
			for (int minute = 0; minute < 24 * 60; minute += 15)
			{
				time.addItem(String.format("%02d:%02d", minute / 60, minute % 60));
			}
			time.setEditable(true);
			time.setSelectedItem("09:00");
			for (int minute : reminderMinutes) minutes.addElement(minute);
			// Index 3 of reminderMinutes is 15, so a new task's reminder defaults to 15 minutes
			// before.
			reminderValue.setSelectedIndex(3);
			notes.setLineWrap(true);
			notes.setWrapStyleWord(true);
		}

		/**
		 * Adds a row for each field to the panel from the row given; returns the next row.
		 */
		int addRows(JPanel panel, int row)
		{
			JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			timePanel.add(date);
			timePanel.add(new JLabel(" Time: "));
			timePanel.add(time);
			timePanel.add(new JLabel(" Duration: "));
			timePanel.add(duration);
			timePanel.add(new JLabel("mins"));
			JPanel reminderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			reminderPanel.add(reminder);
			reminderPanel.add(reminderValue);
			// The Dismissed box belongs only to the main task's reminder row; a Swing component
			// can sit in one parent only.
			if (this == task) reminderPanel.add(reminderDismissed);

			addRow(panel, row++, "Type: ", type);
			addRow(panel, row++, "Date: ", timePanel);
			addRow(panel, row++, "User: ", user);
			addRow(panel, row++, "", reminderPanel);
			addRow(panel, row++, "Notes: ", new JScrollPane(notes));
			return row;
		}

		void setEnabled(boolean enabled)
		{
			for (Component field : new Component[] {type, date, time, duration, user, reminder, reminderValue, notes})
			{
				field.setEnabled(enabled);
			}
		}

		void setUser(String userID)
		{
			// An unknown ID is appended with its ID as its name, keeping both vectors the same
			// length.
			if (userIDs.indexOf(userID) < 0)
			{
				userIDs.addElement(userID);
				userNames.addElement(userID);
				user.setDataList(userNames);
			}
			user.setSelectedIndex(userIDs.indexOf(userID));
		}

		void setReminderValue(int value)
		{
			// An unlisted value is appended with a generic label, for example 45 giving "45
			// minutes before".
			if (minutes.indexOf(value) < 0)
			{
				minutes.addElement(value);
				reminderValue.addItem(value + " minutes before");
			}
			reminderValue.setSelectedIndex(minutes.indexOf(value));
		}

		/**
		 * An error message for a missing or wrong field, or null.
		 */
		String check(String which)
		{
			// Index 0 is the blank type and -1 means nothing matched, so both are rejected.
			if (type.getSelectedIndex() < 1) return "Choose the " + which + "task type";
			if (date.getDate() == null) return "Enter the " + which + "task date";
			if (getMinutes() < 0) return "Enter the " + which + "task time as hours:minutes, e.g. 09:30";
			return null;
		}

		Calendar getDate()
		{
			Calendar calendar = calendar(date.getDate());
			if (calendar == null) return null;
			// Clears the time of day, so getTime can add the task's minutes to midnight.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar;
		}

		/**
		 * The task date at the task time.
		 */
		Calendar getTime()
		{
			Calendar calendar = getDate();
			if (calendar == null || getMinutes() < 0) return null;
			// For example 14:30 is 870 minutes, added to the date's midnight.
			calendar.add(Calendar.MINUTE, getMinutes());
			return calendar;
		}

		/**
		 * Minutes from midnight of the time typed or chosen, or -1 when it is not a time.
		 */
		private int getMinutes()
		{
			// Reads the editor's text, so a time typed but not yet committed is still used.
			Object value = time.isEditable() ? time.getEditor().getItem() : time.getSelectedItem();
			// Accepts one or two hour digits and either ':' or '.', so "9:30", "09.30" and "09:30"
			// all parse.
			Matcher matcher = Pattern.compile("(\\d{1,2})[:.](\\d{2})").matcher(value == null ? "" : value.toString().trim());
			if (!matcher.matches()) return -1;
			int hours = Integer.parseInt(matcher.group(1));
			int mins = Integer.parseInt(matcher.group(2));
			// Values such as 24:00 or 9:75 match the pattern but are rejected here.
			if (hours > 23 || mins > 59) return -1;
			return hours * 60 + mins;
		}

		int getDuration()
		{
			return ((Integer) duration.getValue()).intValue();
		}

		String getUserID()
		{
			int i = user.getSelectedIndex();
			// Nothing selected falls back to the current user rather than failing.
			return i < 0 ? Params.userID : userIDs.elementAt(i);
		}

		String getUserName()
		{
			int i = user.getSelectedIndex();
			return i < 0 ? "" : userNames.elementAt(i);
		}

		int getReminderValue()
		{
			// No selection counts as index 0, that is, at the task time.
			return minutes.elementAt(Math.max(0, reminderValue.getSelectedIndex()));
		}
	}


	/**
	 * Lists contacts whose name or customer or warehouse contains the text searched for; Ok or a
	 * double click makes the chosen one the task's contact.
	 */
	private class ContactChooser
	{
		/**
		 * Modal over the task window, which waits until this closes.
		 */
		private EscapeDialog		chooser			= new EscapeDialog(dialog, "Choose Contact", true);
		private TextField			search			= new TextField(25);
		private Vector<Long>		ids				= new Vector<Long>();
		private Vector<String[]>	contacts		= new Vector<String[]>();
		/**
		 * Rows are read-only, so a double click selects a contact instead of starting an edit.
		 */
		private DefaultTableModel	model			= new DefaultTableModel(new Object[] {"Name", "Customer / warehouse", "Telephone"}, 0)
		{
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		private JTable				table			= new JTable(model);

		ContactChooser()
		{
			ActionListener find = new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					find();
				}
			};
			search.addActionListener(find);
			JButton findButton = new JButton("Find");
			findButton.addActionListener(find);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2) choose();
				}
			});
			JButton okay = new JButton("Ok");
			okay.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					choose();
				}
			});

			JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			searchPanel.add(new JLabel("Name, customer or warehouse: "));
			searchPanel.add(search);
			searchPanel.add(findButton);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
			buttonPanel.add(okay);
			JScrollPane scrollPane = new JScrollPane(table);
			scrollPane.setPreferredSize(new Dimension(550, 250));

			JPanel panel = new JPanel(new BorderLayout(0, 5));
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			panel.add(searchPanel, BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);
			panel.add(buttonPanel, BorderLayout.SOUTH);
			chooser.getContentPane().add(panel);
			chooser.pack();
			chooser.setLocationRelativeTo(dialog);
			// The first search runs with empty text, whose "%%" pattern matches every non-null
			// name, before the dialog is shown.
			find();
			chooser.setVisible(true);
		}

		/**
		 * Shows the first 500 matches by surname.
		 */
		private void find()
		{
			// Upper-casing both the text and the columns makes the search ignore case; the text
			// may occur anywhere in a name.
			String text = "%" + search.getText().trim().toUpperCase() + "%";
			String query =
				" select tblContact.ID, tblContact.Salutation, tblContact.Forenames, tblContact.Surname," +
				"        coalesce(tblCustomer.TradingName, tblWarehouse.Name), tblContact.Telephone" +
				" from   (tblContact left join tblCustomer on tblContact.ParentType = 4 and tblCustomer.ID = tblContact.ParentID)" +
				"        left join tblWarehouse on tblContact.ParentType = 3 and tblWarehouse.ID = tblContact.ParentID" +
				" where  upper(tblContact.Surname) like ? or upper(tblContact.Forenames) like ?" +
				" or     upper(tblCustomer.TradingName) like ? or upper(tblWarehouse.Name) like ?" +
				" order by tblContact.Surname, tblContact.Forenames";
			ids.removeAllElements();
			contacts.removeAllElements();
			model.setRowCount(0);
			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
				for (int i = 1; i <= 4; i++) statement.setString(i, text);
				ResultSet resultSet = statement.executeQuery();
				// The count is checked before each row is added, so at most 500 rows are listed.
				while (resultSet.next() && ids.size() < 500)
				{
					String name = Params.formatName(trim(resultSet.getString(2)), trim(resultSet.getString(3)),
							trim(resultSet.getString(4)));
					String client = trim(resultSet.getString(5));
					ids.addElement(resultSet.getLong(1));
					// ids, contacts and the table rows share one order, and the table has no
					// sorter, so a selected row indexes all three.
					contacts.addElement(new String[] {name, client});
					model.addRow(new Object[] {name, client, trim(resultSet.getString(6))});
				}
				statement.close();
			}
			catch (SQLException ex)
			{
				JOptionPane.showMessageDialog(chooser, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
						+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		private void choose()
		{
			int row = table.getSelectedRow();
			// With no row selected, Ok does nothing and the chooser stays open.
			if (row < 0) return;
			showContact(ids.elementAt(row), contacts.elementAt(row)[0], contacts.elementAt(row)[1]);
			chooser.dispose();
		}
	}
}
