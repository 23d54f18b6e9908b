/*
 * Shows a wrapping, scrollable list of attachment files by name, with each full path as a tooltip.
 * addAttachments adds files and skips any already listed, delete removes the selected entries, and
 * getAttachments hands back the current files in list order.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Title:		EmailMessageAttachments
 * Description:	The list of files attached to an email, shown by their names.
 */
class EmailMessageAttachments extends JPanel
{
	private DefaultListModel<File>	attachments		= new DefaultListModel<File>();
	private JList<File>				attachmentList	= new JList<File>(attachments);

	EmailMessageAttachments()
	{
		attachmentList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 lets the list wrap its entries across as
		// many rows as the viewport width needs.
		attachmentList.setVisibleRowCount(-1);
		attachmentList.setCellRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The trailing spaces leave a gap between names laid side by side.
				setText(((File) value).getName() + "   ");
				setToolTipText(((File) value).getPath());
				return this;
			}
		});

		JScrollPane attachmentPane = new JScrollPane(attachmentList);
		attachmentPane.setPreferredSize(new Dimension(400, 42));

		setLayout(new BorderLayout());
		add(attachmentPane, BorderLayout.CENTER);
	}

	/**
	 * Add the files to the list; a file already attached is not added again.
	 */
	public void addAttachments(File[] files)
	{
		for (int i = 0; i < files.length; i++)
		{
			// contains compares with File.equals, so the same path given twice is listed once.
			if (!attachments.contains(files[i])) attachments.addElement(files[i]);
		}
	}

	/**
	 * Remove the selected attachments from the list.
	 */
	public void delete() throws Exception
	{
		int[] selected = attachmentList.getSelectedIndices();

		if (selected.length == 0) throw new Exception("No attachment has been selected");

		// Removing from the highest selected index down keeps the lower indices pointing at their
		// rows; for the selection {1, 3}, row 3 goes first and row 1 is still row 1.
		for (int i = selected.length - 1; i >= 0; i--)
		{
			attachments.removeElementAt(selected[i]);
		}
	}

	public Vector<File> getAttachments()
	{
		// A new Vector on each call, so changing it does not change the list.
		Vector<File> files = new Vector<File>();

		for (int i = 0; i < attachments.size(); i++)
		{
			files.addElement(attachments.elementAt(i));
		}

		return files;
	}
}
