/*
 * A Swing panel lists the recipients of a mailshot in a two-column table: a tick box, then the
 * row's label. find replaces the rows and ticks every one of them, and the All and None buttons
 * set every tick together. getContacts commits any tick still being edited, then returns the row
 * vectors whose ticks are set. The model keeps the rows and their ticks in two parallel vectors of
 * equal length, and setRows always rebuilds both together.
 */
package com.welrira.axiom;

import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Title:		EntityMailshotContacts
 * Description:	The recipients of a mailshot. Each row is [Long parentID, Long addressID,
 *				Long contactID, String label, String email address]; the label is shown with a
 *				tick box, and only the ticked rows are sent to.
 */
class EntityMailshotContacts extends JPanel
{
	/**
	 * Compared with EntityMailshot.mode_EMAIL to choose the heading of column 1: "Email To" when
	 * equal, "Letter To" otherwise.
	 */
	private byte						mode;
	private EntityMailshotContactsModel	contactsModel	= new EntityMailshotContactsModel();
	private JTable						contactsTable	= new JTable(contactsModel);

	EntityMailshotContacts(byte mode)
	{
		this.mode = mode;
		// The field initializer built the columns while mode still held its default of zero, so
		// the headings are read again here now that mode is set.
		contactsTable.createDefaultColumnsFromModel(); // column names follow the mode

		// Four times the usual height leaves room for the several lines MultiLineCellRenderer
		// draws in column 1.
		contactsTable.setRowHeight(contactsTable.getRowHeight() * 4);
		contactsTable.setShowHorizontalLines(true);
		// Column 0 holds only the tick box, so it is kept narrow.
		contactsTable.getColumnModel().getColumn(0).setPreferredWidth(25);
		contactsTable.getColumnModel().getColumn(0).setMaxWidth(25);
		contactsTable.getColumnModel().getColumn(1).setPreferredWidth(250);
		contactsTable.getColumnModel().getColumn(1).setCellRenderer(new MultiLineCellRenderer());

		JScrollPane contactsPane = new JScrollPane(contactsTable);
		contactsPane.setPreferredSize(new Dimension(280, 400));

		JButton selectAll = new JButton("All");
		selectAll.setPreferredSize(new Dimension(60, 20));
		selectAll.setToolTipText("Tick all of the contacts");
		selectAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				contactsModel.setAllSelected(true);
			}
		});

		JButton selectNone = new JButton("None");
		selectNone.setPreferredSize(new Dimension(60, 20));
		selectNone.setToolTipText("Untick all of the contacts");
		selectNone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				contactsModel.setAllSelected(false);
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
		buttonPanel.add(selectAll);
		buttonPanel.add(selectNone);

		setLayout(new BorderLayout(0, 5));
		add(buttonPanel, BorderLayout.NORTH);
		add(contactsPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(0, 0, 0, 0));
	}

	/**
	 * Show the recipients, all ticked.
	 */
	public void find(Vector<Vector<Object>> contactDetails)
	{
		contactsModel.setRows(contactDetails);
	}

	/**
	 * The ticked recipients, in the same layout as given to find.
	 */
	public Vector<Vector<Object>> getContacts()
	{
		// Commits a tick still being edited, so that its value is in selected before the loop
		// reads it.
		if (contactsTable.isEditing()) contactsTable.getCellEditor().stopCellEditing();

		Vector<Vector<Object>> contacts = new Vector<Vector<Object>>();

		// Row i is returned when selected[i] is true; the result holds the same row vectors the
		// model holds.
		for (int i = 0; i < contactsModel.rows.size(); i++)
		{
			if (contactsModel.selected.elementAt(i).booleanValue())
				contacts.addElement(contactsModel.rows.elementAt(i));
		}

		return contacts;
	}

	class EntityMailshotContactsModel extends AbstractTableModel
	{
		/**
		 * Index i of selected is the tick for index i of rows.
		 */
		Vector<Vector<Object>>	rows		= new Vector<Vector<Object>>();
		Vector<Boolean>			selected	= new Vector<Boolean>();

		void setRows(Vector<Vector<Object>> contactDetails)
		{
			// The outer vector is copied, so later changes to the caller's vector do not change
			// the rows shown; the inner row vectors are shared.
			rows = new Vector<Vector<Object>>(contactDetails);
			selected = new Vector<Boolean>();

			for (int i = 0; i < rows.size(); i++)
			{
				selected.addElement(Boolean.TRUE);
			}

			// Makes the table read the row count and every cell again.
			fireTableDataChanged();
		}

		void setAllSelected(boolean select)
		{
			for (int i = 0; i < selected.size(); i++)
			{
				selected.setElementAt(Boolean.valueOf(select), i);
			}

			fireTableDataChanged();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public String getColumnName(int column)
		{
			// Column 0 has a blank heading.
			if (column == 1) return (mode == EntityMailshot.mode_EMAIL) ? "Email To" : "Letter To";
			return "";
		}

		public Class<?> getColumnClass(int column)
		{
			return (column == 0) ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int column)
		{
			return column == 0;
		}

		public Object getValueAt(int row, int column)
		{
			if (column == 0) return selected.elementAt(row);
			// Column 1 shows element 3 of the row, the label; no other element of the row is
			// displayed.
			return rows.elementAt(row).elementAt(3);
		}

		public void setValueAt(Object value, int row, int column)
		{
			// Only column 0 is editable, so the value here is the Boolean from the tick box
			// editor.
			if (column == 0) selected.setElementAt((Boolean) value, row);
			fireTableCellUpdated(row, column);
		}
	}
}
