/*
 * Swing panel that lists tblTask rows joined to their contact, the contact's customer or
 * warehouse, and the task's user, narrowed by the filter controls at the top. Any change to a
 * filter control calls find(), which builds the query with placeholders and refills both the table
 * model and taskIDs, so row i of the table is task taskIDs[i]. While setFilter() or getUsers()
 * changes the controls in code, settingFilter keeps the listeners from searching. Double click and
 * add() each open one TaskDetails dialog, which calls back through saveDetails() and
 * dialogClosed(). init() loads the user list and must run before the user filter can match anyone.
 */
package com.welrira.axiom;

import com.toedter.calendar.JDateChooser;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Title:		Tasks
 * Description:	Screen listing the tasks the user may see: with security on, any user but SYSTEM
 *				sees their own tasks and those of the users tblTaskAccessRights grants them. The
 *				list is filtered by user, type, dates and open or closed; a double click opens a
 *				task in TaskDetails, Add opens a new one, Delete removes the selected tasks.
 */
class Tasks extends JPanel
{
	/**
	 * Shows userNames; the selected index picks the same element of userIDs, and index 0 (blank)
	 * puts no filter on the user.
	 */
	private AutoCompleteComboBox	user		= new AutoCompleteComboBox(new Vector<String>());
	/**
	 * The selected index is the TaskType value that find() binds, and index 0 adds no type
	 * condition.
	 */
	private AutoCompleteComboBox	type		= new AutoCompleteComboBox(Arrays.asList(TaskDetails.taskTypes));
	private JDateChooser			dateFrom	= new JDateChooser();
	private JDateChooser			dateTo		= new JDateChooser();
	private JCheckBox				showClosed	= new JCheckBox("Include closed tasks");
	/**
	 * Column 6 reports Boolean so the table draws the Closed flag as a check box, and no cell can
	 * be edited.
	 */
	private DefaultTableModel		tasksModel	= new DefaultTableModel(
			new Object[] {"Date", "Time", "Type", "Contact", "User", "Notes", "Closed"}, 0)
	{
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		public Class<?> getColumnClass(int column)
		{
			return column == 6 ? Boolean.class : String.class;
		}
	};
	private JTable					tasksTable	= new JTable(tasksModel);

	/**
	 * Element i is the tblTask.ID of table row i; find, clear and delete change both together so
	 * the indexes stay aligned.
	 */
	private Vector<Long>			taskIDs		= new Vector<Long>();
	private Vector<String>			userIDs		= new Vector<String>();
	private Vector<String>			userNames	= new Vector<String>();
	/**
	 * The one open task dialog, or null; add and taskDetails close it before opening another, and
	 * dialogClosed clears it.
	 */
	private TaskDetails				details;
	/** True while the filter is set by code, so that its listeners do not search. */
	private boolean					settingFilter = false;


	Tasks()
	{
		ItemListener filterChanged = new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				// Only SELECTED events count, so one new selection, which also fires a DESELECTED
				// event, runs one search.
				if (ie.getStateChange() == ItemEvent.SELECTED && !settingFilter) find();
			}
		};
		PropertyChangeListener dateChanged = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The "date" property also changes when the null-date button empties the chooser,
				// which removes that bound.
				if (!settingFilter) find();
			}
		};
		for (AutoCompleteComboBox box : new AutoCompleteComboBox[] {user, type})
		{
			box.setEditable(true);
			box.setStrict(true);
			box.setBackground(Color.white);
			box.setFont(box.getFont().deriveFont(Font.PLAIN));
			box.addItemListener(filterChanged);
		}
		type.setPreferredSize(new Dimension(130, 20));
		for (JDateChooser date : new JDateChooser[] {dateFrom, dateTo})
		{
			date.getJCalendar().setNullDateButtonVisible(true);
			date.getJCalendar().setTodayButtonVisible(true);
			date.setPreferredSize(new Dimension(120, 20));
			date.addPropertyChangeListener("date", dateChanged);
		}
		// JCheckBox.setSelected in code fires no action event, so this listener needs no
		// settingFilter check.
		showClosed.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				find();
			}
		});

		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		filterPanel.add(new JLabel("User: "));
		filterPanel.add(user);
		filterPanel.add(new JLabel("    Type: "));
		filterPanel.add(type);
		filterPanel.add(new JLabel("    From: "));
		filterPanel.add(dateFrom);
		filterPanel.add(new JLabel(" to: "));
		filterPanel.add(dateTo);
		filterPanel.add(new JLabel("    "));
		filterPanel.add(showClosed);

		tasksTable.setShowHorizontalLines(false);
		tasksTable.getTableHeader().setReorderingAllowed(false);
		// One preferred width per column, in model order.
		int[] widths = {80, 45, 100, 220, 100, 280, 45};
		for (int i = 0; i < widths.length; i++) tasksTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		tasksTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// No sorter is set, so the selected view row is also the index into taskIDs.
				if (e.getClickCount() == 2 && tasksTable.getSelectedRow() >= 0)
				{
					try
					{
						taskDetails(taskIDs.elementAt(tasksTable.getSelectedRow()));
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(tasksTable);
		scrollPane.setPreferredSize(new Dimension(740, 220));

		setLayout(new BorderLayout(0, 10));
		add(filterPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(10, 5, 5, 5));
	}


	/**
	 * Loads the users and shows the open tasks of the current user (all users' for SYSTEM).
	 */
	public void init()
	{
		try
		{
			getUsers();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Runs even when loading the users failed, so the task list still appears.
		clearFilter();
	}


	public void clearFilter()
	{
		setFilter();
		find();
	}


	public void clear()
	{
		// Resets the filter and empties the list without querying.
		setFilter();
		taskIDs.removeAllElements();
		tasksModel.setRowCount(0);
	}


	private void setFilter()
	{
		settingFilter = true;
		int i = userIDs.indexOf(Params.userID);
		// i > 0 skips both "not found" (-1) and the blank entry. Example: with userIDs ["",
		// "ADMIN", "JB"] and user JB, index 2 is selected, while SYSTEM always gets index 0, all
		// users.
		user.setSelectedIndex(i > 0 && !"SYSTEM".equals(Params.userID) ? i : 0);
		type.setSelectedIndex(0);
		dateFrom.setDate(null);
		dateTo.setDate(null);
		showClosed.setSelected(false);
		settingFilter = false;
	}


	/**
	 * Lists the tasks that the filter and the user's task access rights allow, by task time.
	 */
	public void find()
	{
		// "where 1 = 1" lets every optional condition start with " and". A contact of ParentType 4
		// joins a customer and one of ParentType 3 joins a warehouse, and coalesce shows the
		// customer's trading name, else the warehouse name.
		String query =
			" select tblTask.ID, tblTask.TaskDate, tblTask.TaskTime, tblTask.TaskType, tblContact.Salutation," +
			"        tblContact.Forenames, tblContact.Surname, coalesce(tblCustomer.TradingName, tblWarehouse.Name)," +
			"        tblTask.UserID, tblUser.UserName, tblTask.Notes, tblTask.Closed" +
			" from   (((tblTask left join tblContact on tblContact.ID = tblTask.ContactID)" +
			"        left join tblCustomer on tblContact.ParentType = 4 and tblCustomer.ID = tblContact.ParentID)" +
			"        left join tblWarehouse on tblContact.ParentType = 3 and tblWarehouse.ID = tblContact.ParentID)" +
			"        left join tblUser on tblUser.UserID = tblTask.UserID" +
			" where  1 = 1";
		// Holds the bind values in the same order as the ? placeholders appended below; the loop
		// further down binds element i to parameter i + 1.
		Vector<Object> values = new Vector<Object>();
		if (Params.securityEnabled && !"SYSTEM".equals(Params.userID))
		{
			query += " and (tblTask.UserID = ?" +
					 " or tblTask.UserID in (select TaskUserID from tblTaskAccessRights where UserID = ?))";
			values.addElement(Params.userID);
			values.addElement(Params.userID);
		}
		if (user.getSelectedIndex() > 0)
		{
			query += " and tblTask.UserID = ?";
			values.addElement(userIDs.elementAt(user.getSelectedIndex()));
		}
		if (type.getSelectedIndex() > 0)
		{
			query += " and tblTask.TaskType = ?";
			values.addElement(Integer.valueOf(type.getSelectedIndex()));
		}
		if (dateFrom.getDate() != null)
		{
			query += " and tblTask.TaskDate >= ?";
			// dayStart drops the chooser's time of day, so a From of 5 March 14:30 becomes 5 March
			// 00:00 and tasks dated that day still match; both bounds are inclusive.
			values.addElement(new java.sql.Date(dayStart(dateFrom.getDate())));
		}
		if (dateTo.getDate() != null)
		{
			query += " and tblTask.TaskDate <= ?";
			values.addElement(new java.sql.Date(dayStart(dateTo.getDate())));
		}
		// A null Closed counts as open.
		if (!showClosed.isSelected()) query += " and (tblTask.Closed is null or tblTask.Closed <> 'T')";
		query += " order by tblTask.TaskTime";

		// One date field is reused to turn each row's date into the display format.
		LightDateField date = new LightDateField();
		date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Emptied before the query, so a failed query leaves an empty list.
		taskIDs.removeAllElements();
		tasksModel.setRowCount(0);
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
			for (int i = 0; i < values.size(); i++) statement.setObject(i + 1, values.elementAt(i));
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				date.setDate(resultSet.getDate(2));
				Timestamp taskTime = resultSet.getTimestamp(3);
				int taskType = resultSet.getInt(4);
				// When the user has no tblUser row or an empty name, the User column falls back to
				// tblTask.UserID.
				String userName = TaskDetails.trim(resultSet.getString(10));
				taskIDs.addElement(resultSet.getLong(1));
				tasksModel.addRow(new Object[] {
						date.getText(),
						taskTime == null ? "" : time.format(taskTime),
						taskType >= 0 && taskType < TaskDetails.taskTypes.length ? TaskDetails.taskTypes[taskType] : "",
						TaskDetails.contactName(resultSet.getString(5), resultSet.getString(6), resultSet.getString(7),
								resultSet.getString(8)),
						userName.equals("") ? TaskDetails.trim(resultSet.getString(9)) : userName,
						TaskDetails.trim(resultSet.getString(11)),
						Boolean.valueOf("T".equals(resultSet.getString(12)))});
			}
			statement.close();
			if (taskIDs.size() == 0) Params.navigation.setStatus("No matching entries found");
		}
		catch (SQLException ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(Cursor.getDefaultCursor());
	}


	private static long dayStart(Date date)
	{
		// Uses the default time zone and locale, as the date choosers do.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}


	public void add()
	{
		if (details != null) details.close();
		// Closing any open dialog first keeps details pointing at the dialog whose callbacks
		// arrive.
		details = new TaskDetails(this, (byte) 1, 0, Params.frame, true);
		details.addDetails();
	}


	private void taskDetails(long taskID) throws Exception
	{
		if (details != null) details.close();
		details = new TaskDetails(this, (byte) 0, (int) taskID, Params.frame, true);
		details.find(taskID);
	}


	/**
	 * Writes the task of the open TaskDetails, commits and lists again.
	 */
	public void saveDetails(Byte mode, Integer taskID) throws Exception
	{
		try
		{
			// On failure the transaction is rolled back and the original exception rethrown; an
			// error from the rollback itself is dropped so that it does not replace it.
			details.save();
			DatabaseManager.commit("db");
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
		// After the commit the list is queried again and, when it exists, the separate my-tasks
		// view is refreshed too.
		find();
		if (Params.myTasks != null) Params.myTasks.refresh(true);
	}


	public void dialogClosed(Byte mode, Integer taskID)
	{
		// Called when the dialog closes, so the next add or double click does not try to close it
		// again.
		details = null;
	}


	/**
	 * The panel has no editable fields of its own; task edits are written through saveDetails.
	 */
	public void save() throws Exception
	{
	}


	/**
	 * Deletes the selected tasks and their brands; Navigation commits.
	 */
	public void delete() throws Exception
	{
		int[] rows = tasksTable.getSelectedRows();
		if (rows.length == 0) throw new Exception("No Row Selected");
		try
		{
			// For each task, its tblTaskBrand rows are deleted before the tblTask row.
			PreparedStatement deleteBrands = DatabaseManager.prepareStatement("db", " delete from tblTaskBrand where TaskID = ?");
			PreparedStatement deleteTask = DatabaseManager.prepareStatement("db", " delete from tblTask where ID = ?");
			// From the last row up, so the rows still to go keep their indexes.
			for (int i = rows.length - 1; i >= 0; i--)
			{
				deleteBrands.setLong(1, taskIDs.elementAt(rows[i]));
				deleteBrands.executeUpdate();
				deleteTask.setLong(1, taskIDs.elementAt(rows[i]));
				deleteTask.executeUpdate();
				// The ID and the table row are removed together so taskIDs stays aligned with the
				// rows. Example: selected rows [1, 3] delete row 3 and then row 1.
				taskIDs.removeElementAt(rows[i]);
				tasksModel.removeRow(rows[i]);
			}
			deleteBrands.close();
			deleteTask.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}


	public boolean modified()
	{
		return false;
	}


	/**
	 * tblUser by name, after a blank entry that stands for all users.
	 */
	private void getUsers() throws Exception
	{
		userIDs.removeAllElements();
		userNames.removeAllElements();
		// Element 0 of both lists is blank and stands for all users, which setFilter and find rely
		// on.
		userIDs.addElement("");
		userNames.addElement("");
		try
		{
			PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select UserID, UserName from tblUser order by UserName");
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				String userID = TaskDetails.trim(resultSet.getString(1));
				String userName = TaskDetails.trim(resultSet.getString(2));
				userIDs.addElement(userID);
				// A user with an empty UserName is listed by UserID.
				userNames.addElement(userName.equals("") ? userID : userName);
			}
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// The flag stops any selection events that setDataList fires from starting a search.
		settingFilter = true;
		user.setDataList(userNames);
		settingFilter = false;
		// Keeps the box at least 120 pixels wide and 20 high.
		user.setPreferredSize(new Dimension(Math.max(120, (int) user.getPreferredSize().getWidth()), 20));
	}
}
