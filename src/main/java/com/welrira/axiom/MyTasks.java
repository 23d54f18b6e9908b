package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Title:		MyTasks
 * Description:	Window of the current user's tasks. Mode 0 (Tasks > My tasks) lists the open tasks;
 *				mode 1 (MyTaskRemindersThread) lists the open tasks whose reminder has fallen due and
 *				is not dismissed, and lets them be dismissed. A double click or Open shows a task in
 *				TaskDetails. MyTaskRemindersThread calls refresh, getNumberOfTasks, show, isVisible and
 *				requestFocus every second from its own thread, so the tasks are read with this
 *				class's own statements on the "synchronizeddb" connection, leaving the "db"
 *				statements the screens read untouched, and the window is changed on the event thread.
 */
public class MyTasks
{
	private static final byte mode_MY_TASKS = 0;
	private static final byte mode_REMINDERS = 1;

	private byte				mode;
	private JFrame				frame;
	private DefaultTableModel	tasksModel		= new DefaultTableModel(
			new Object[] {"Date", "Time", "Type", "Contact", "Notes"}, 0)
	{
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};
	private JTable				tasksTable		= new JTable(tasksModel);
	private TaskDetails			details;

	/** The tasks listed in the window (changed on the event thread). */
	private Vector<Long>		taskIDs			= new Vector<Long>();
	/** The tasks last read, and the reminders the user has closed the window on. */
	private Vector<Long>		readIDs			= new Vector<Long>();
	private Set<Long>			closedIDs		= new HashSet<Long>();
	private volatile int		numberOfTasks	= 0;


	public MyTasks(byte mode)
	{
		this.mode = mode;
		frame = new JFrame(mode == mode_REMINDERS ? "Task Reminders" : "My Tasks");
		frame.setIconImage(Params.iconImage);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closeWindow();
			}
		});

		int[] widths = {90, 45, 110, 220, 300};
		for (int i = 0; i < widths.length; i++) tasksTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		tasksTable.setShowHorizontalLines(false);
		tasksTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2) openTask();
			}
		});
		JScrollPane scrollPane = new JScrollPane(tasksTable);
		scrollPane.setPreferredSize(new Dimension(700, 220));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttonPanel.add(button("Open", 'O', new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				openTask();
			}
		}));
		if (mode == mode_REMINDERS)
		{
			buttonPanel.add(button("Dismiss", 'D', new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					dismiss(tasksTable.getSelectedRows());
				}
			}));
			buttonPanel.add(button("Dismiss all", 'A', new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					int[] rows = new int[taskIDs.size()];
					for (int i = 0; i < rows.length; i++) rows[i] = i;
					dismiss(rows);
				}
			}));
		}
		buttonPanel.add(button("Close", 'C', new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				closeWindow();
			}
		}));

		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setLocationRelativeTo(Params.frame);
	}


	private static JButton button(String text, char mnemonic, ActionListener listener)
	{
		JButton button = new JButton(text);
		button.setMnemonic(mnemonic);
		button.addActionListener(listener);
		return button;
	}


	/**
	 * Shows the window in front, with the tasks read again in mode 0.
	 */
	public void show()
	{
		if (mode == mode_MY_TASKS) refresh(true);
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				frame.setVisible(true);
				frame.toFront();
			}
		});
	}


	public boolean isVisible()
	{
		return frame.isVisible();
	}


	public void requestFocus()
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				frame.toFront();
				frame.requestFocus();
			}
		});
	}


	/**
	 * The tasks listed: in mode 1 the due reminders, less those the window was closed on.
	 */
	public int getNumberOfTasks()
	{
		return numberOfTasks;
	}


	/**
	 * Reads the tasks again. With reload false (the reminder thread's check each second) only the
	 * task IDs are read, from tblTask alone, and the list is read and redrawn only when other tasks
	 * are found, so the user's selection stays; with reload true (after a task is saved) it is
	 * always read and redrawn and a failure is shown.
	 */
	public void refresh(boolean reload)
	{
		final Vector<Object[]> rows = new Vector<Object[]>();
		final Vector<Long> ids;
		try
		{
			if (!reload)
			{
				Vector<Long> due = read(null);
				synchronized (this)
				{
					if (due.equals(readIDs)) return;
				}
			}
			ids = read(rows);
		}
		catch (Exception ex)
		{
			if (reload) JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		synchronized (this)
		{
			// A closed reminder that is no longer due (dismissed or moved) may bring the window back later.
			closedIDs.retainAll(ids);
			int count = 0;
			for (Long id : ids)
			{
				if (mode == mode_MY_TASKS || !closedIDs.contains(id)) count++;
			}
			numberOfTasks = count;
			readIDs = ids;
		}
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				taskIDs = ids;
				tasksModel.setRowCount(0);
				for (Object[] row : rows) tasksModel.addRow(row);
			}
		});
	}


	/**
	 * Reads the IDs of the user's open tasks (mode 0) or due reminders (mode 1) by time, and with
	 * rows their lines for the list. The read is ended with a commit, so "synchronizeddb" keeps no
	 * locks; IDGenerator's lock keeps it apart from IDGenerator's own work on that connection.
	 */
	private Vector<Long> read(Vector<Object[]> rows) throws Exception
	{
		String query =
			" select tblTask.ID, tblTask.TaskTime, tblTask.TaskType, tblContact.Salutation, tblContact.Forenames," +
			"        tblContact.Surname, coalesce(tblCustomer.TradingName, tblWarehouse.Name), tblTask.Notes" +
			" from   ((tblTask left join tblContact on tblContact.ID = tblTask.ContactID)" +
			"        left join tblCustomer on tblContact.ParentType = 4 and tblCustomer.ID = tblContact.ParentID)" +
			"        left join tblWarehouse on tblContact.ParentType = 3 and tblWarehouse.ID = tblContact.ParentID";
		if (rows == null) query = " select tblTask.ID from tblTask";
		query += " where  tblTask.UserID = ?" +
				 " and    (tblTask.Closed is null or tblTask.Closed <> 'T')";
		if (mode == mode_REMINDERS)
		{
			query += " and tblTask.Reminder = 'T'" +
					 " and (tblTask.ReminderDismissed is null or tblTask.ReminderDismissed <> 'T')" +
					 " and tblTask.ReminderDateTime <= ?" +
					 " order by tblTask.ReminderDateTime, tblTask.ID";
		}
		else
		{
			query += " order by tblTask.TaskTime, tblTask.ID";
		}

		Vector<Long> ids = new Vector<Long>();
		SimpleDateFormat date = new SimpleDateFormat(Params.getDateFormatString());
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		synchronized (IDGenerator.class)
		{
			PreparedStatement statement = null;
			try
			{
				statement = DatabaseManager.prepareStatement("synchronizeddb", query);
				statement.setString(1, Params.userID);
				if (mode == mode_REMINDERS) statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				ResultSet resultSet = statement.executeQuery();
				while (resultSet.next())
				{
					ids.addElement(resultSet.getLong(1));
					if (rows == null) continue;
					Timestamp taskTime = resultSet.getTimestamp(2);
					int taskType = resultSet.getInt(3);
					rows.addElement(new Object[] {
							taskTime == null ? "" : date.format(taskTime),
							taskTime == null ? "" : time.format(taskTime),
							taskType >= 0 && taskType < TaskDetails.taskTypes.length ? TaskDetails.taskTypes[taskType] : "",
							TaskDetails.contactName(resultSet.getString(4), resultSet.getString(5), resultSet.getString(6),
									resultSet.getString(7)),
							TaskDetails.trim(resultSet.getString(8))});
				}
				resultSet.close();
				DatabaseManager.commit("synchronizeddb");
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			finally
			{
				if (statement != null) statement.close();
			}
		}
		return ids;
	}


	/**
	 * Marks the reminders of the rows dismissed, on "synchronizeddb" with its own commit, and
	 * lists again.
	 */
	private void dismiss(int[] rows)
	{
		if (rows.length == 0) return;
		synchronized (IDGenerator.class)
		{
			PreparedStatement statement = null;
			try
			{
				statement = DatabaseManager.prepareStatement("synchronizeddb",
						" update tblTask set ReminderDismissed = 'T' where ID = ?");
				for (int row : rows)
				{
					statement.setLong(1, taskIDs.elementAt(row));
					statement.executeUpdate();
				}
				statement.close();
				DatabaseManager.commit("synchronizeddb");
			}
			catch (SQLException ex)
			{
				try
				{
					DatabaseManager.rollback("synchronizeddb");
				}
				catch (Exception e)
				{
				}
				JOptionPane.showMessageDialog(frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
						+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				try
				{
					if (statement != null) statement.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
		refresh(true);
	}


	/**
	 * Hides the window. The reminders listed then do not bring it back; a reminder that falls due
	 * later does.
	 */
	private void closeWindow()
	{
		synchronized (this)
		{
			closedIDs.addAll(readIDs);
			if (mode == mode_REMINDERS) numberOfTasks = 0;
		}
		frame.setVisible(false);
	}


	private void openTask()
	{
		int row = tasksTable.getSelectedRow();
		if (row < 0) return;
		try
		{
			if (details != null) details.close();
			details = new TaskDetails(this, (byte) 0, taskIDs.elementAt(row).intValue(), frame, true);
			details.find(taskIDs.elementAt(row));
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Writes the task of the open TaskDetails, commits and reads the tasks again.
	 */
	public void saveDetails(Byte mode, Integer taskID) throws Exception
	{
		try
		{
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
		refresh(true);
		if (Params.myTasks != null && Params.myTasks != this) Params.myTasks.refresh(true);
	}


	public void dialogClosed(Byte mode, Integer taskID)
	{
		details = null;
	}
}
