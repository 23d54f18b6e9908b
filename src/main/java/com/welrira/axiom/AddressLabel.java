/*
 * Opens a dialog where the user picks a label sheet, font, size and starting row and column, then
 * prints or previews the labels. The constructors read every row of tblAddressLabel into the combo
 * and a parallel vector of sheets, then build and show the dialog. Each Print or Preview click
 * calls getReport, which checks the start position against the chosen sheet, lays each address out
 * for that sheet's label width and builds a single-address or multi-address report. An empty sheet
 * table, or an empty address list in the multi-address constructor, throws before any dialog is
 * shown.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Title:		AddressLabel
 * Description:	Prints address labels: one address (on one label of the sheet, or on every label
 *				of a page) or many addresses, one a label, from a chosen starting label. The
 *				label sheets are the rows of tblAddressLabel; each address is text whose lines
 *				are separated by "\n".
 */
class AddressLabel
{
	private JFrame				parentFrame;
	private Vector<String>		labels;
	/**
	 * Chooses both the report type and whether the full-page option is offered.
	 */
	private boolean				singleLabel;

	private EscapeDialog		dialog;
	/**
	 * Items are added in the same order as sheets, so a combo index is also an index into sheets.
	 */
	private JComboBox			labelSheet		= new JComboBox();
	private JComboBox			fontFace		= new JComboBox(Params.fontFaces);
	private JComboBox			fontSize		= new JComboBox(Params.fontSizes);
	private JCheckBox			fullPage		= new JCheckBox(" Fill the page with the label", false);
	/**
	 * The spinners keep row and column between 1 and 99; the upper limit for the chosen sheet is
	 * checked in getReport.
	 */
	private JSpinner			startRow		= new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
	private JSpinner			startColumn		= new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));

	private Vector<AddressLabelSheet>	sheets		= new Vector<AddressLabelSheet>();

	AddressLabel(JFrame parentFrame, Vector<String> labels) throws Exception
	{
		this.parentFrame = parentFrame;
		this.labels = labels;
		this.singleLabel = false;

		// Checked before the database is read, so no dialog is built for an empty list.
		if (labels.isEmpty()) throw new Exception("There are no addresses to print labels for");

		getLabelSheets();
		createDialog();
	}

	AddressLabel(JFrame parentFrame, String label) throws Exception
	{
		this.parentFrame = parentFrame;
		this.labels = new Vector<String>();
		this.labels.addElement(label);
		this.singleLabel = true;

		getLabelSheets();
		createDialog();
	}

	private void getLabelSheets() throws Exception
	{
		String query = " select Name," +
					   "        NumberOfRows," +
					   "        NumberOfColumns," +
					   "        TopMargin," +
					   "        BottomMargin," +
					   "        LeftMargin," +
					   "        RightMargin," +
					   "        LabelHeight," +
					   "        LabelWidth," +
					   "        LabelHorizontalSpacing," +
					   "        LabelVerticalSpacing" +
					   " from   tblAddressLabel" +
					   " order by Name";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			try
			{
				while (resultSet.next())
				{
					String name = resultSet.getString(1);
					// A null name is shown as an empty item rather than skipped, so the combo and
					// sheets stay in step.
					labelSheet.addItem((name == null) ? "" : name.trim());
					// Columns 2 and 3 are the row and column counts, and 4 to 11 are the margins,
					// label size and spacings read as floats.
					sheets.addElement(new AddressLabelSheet(resultSet.getInt(2), resultSet.getInt(3),
							resultSet.getFloat(4), resultSet.getFloat(5), resultSet.getFloat(6), resultSet.getFloat(7),
							resultSet.getFloat(8), resultSet.getFloat(9), resultSet.getFloat(10), resultSet.getFloat(11)));
				}
			}
			finally
			{
				resultSet.close();
			}
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}

		// Thrown after the loop, so a table with no rows stops the constructor before the dialog
		// is built.
		if (sheets.isEmpty()) throw new Exception("No address label sheets have been set up");
	}

	private void createDialog()
	{
		// The title shows the count for many addresses, for example "3 Address Labels".
		dialog = new EscapeDialog(parentFrame, (singleLabel ? "Address Label" : labels.size() + " Address Labels"), true);

		fontFace.setSelectedItem(Params.defaultFontFace);
		// The size items are strings, so the default size is turned into a string for the match.
		fontSize.setSelectedItem(Params.defaultLabelDetailFontSize + "");

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new GridLayout(0, 1, 0, 8));
		labelPanel.add(new JLabel("Label sheet: "));
		labelPanel.add(new JLabel("Font: "));
		labelPanel.add(new JLabel("Font size: "));
		labelPanel.add(new JLabel("Start at row: "));
		labelPanel.add(new JLabel("Start at column: "));
		// A blank label keeps the label column level with the extra full-page checkbox row.
		if (singleLabel) labelPanel.add(new JLabel(""));

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(0, 1, 0, 3));
		fieldPanel.add(leftAligned(labelSheet));
		fieldPanel.add(leftAligned(fontFace));
		fieldPanel.add(leftAligned(fontSize));
		fieldPanel.add(leftAligned(startRow));
		fieldPanel.add(leftAligned(startColumn));
		if (singleLabel) fieldPanel.add(leftAligned(fullPage));

		// With the page filled, the start position is disabled in the dialog, but getReport still
		// reads and checks it.
		fullPage.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				startRow.setEnabled(!fullPage.isSelected());
				startColumn.setEnabled(!fullPage.isSelected());
			}
		});

		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailPanel.add(labelPanel);
		detailPanel.add(fieldPanel);
		detailPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		final JButton print = new JButton("Print");
		print.setPreferredSize(new Dimension(80, 25));
		print.setMnemonic('P');
		print.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// A non-null file means the labels went to that file, which the message then
					// names.
					File file = getReport().print("Address Labels");
					dialog.setCursor(Cursor.getDefaultCursor());

					if (file != null)
						JOptionPane.showMessageDialog(dialog, "There is no printer; the labels were written to "
								+ file.getPath(), "Address Labels", JOptionPane.INFORMATION_MESSAGE);
					// Closed only after a successful print; on an error the message is shown and
					// the dialog stays open.
					dialog.dispose();
				}
				catch (Exception ex)
				{
					dialog.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JButton preview = new JButton("Preview");
		preview.setPreferredSize(new Dimension(80, 25));
		preview.setMnemonic('V');
		preview.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					// Preview leaves the dialog open so settings can be changed and tried again.
					getReport().preview(dialog, "Address Labels - Preview");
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
		buttonPanel.setLayout(new GridLayout(3, 0, 0, 5));
		buttonPanel.add(print);
		buttonPanel.add(preview);
		buttonPanel.add(cancel);
		buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		// Placing the buttons at NORTH keeps them at the top at their own height.
		controlPanel.add(buttonPanel, BorderLayout.NORTH);

		dialog.getContentPane().add(detailPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
		dialog.pack();
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
	}

	private JPanel leftAligned(java.awt.Component component)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(component);
		return panel;
	}

	/**
	 * The label report for the chosen sheet, font and starting label.
	 */
	Report getReport() throws Exception
	{
		// The selected combo index picks the sheet from the parallel vector.
		AddressLabelSheet sheet = sheets.elementAt(labelSheet.getSelectedIndex());

		int row = ((Integer) startRow.getValue()).intValue();
		int column = ((Integer) startColumn.getValue()).intValue();

		// For example, on a sheet of 7 rows and 3 columns, row 8 throws "The label sheet has 7
		// rows and 3 columns".
		if ((row > sheet.getNumberOfRows()) || (column > sheet.getNumberOfColumns()))
			throw new Exception("The label sheet has " + sheet.getNumberOfRows() + " rows and "
					+ sheet.getNumberOfColumns() + " columns");

		// The size is parsed from the selected string, as the size items are strings.
		Font font = new Font((String) fontFace.getSelectedItem(), Font.PLAIN,
				Integer.parseInt((String) fontSize.getSelectedItem()));

		Vector<Vector<TextLayout>> addresses = new Vector<Vector<TextLayout>>();

		for (int i = 0; i < labels.size(); i++)
		{
			// Each address text is turned into TextLayout lines by Params.getSplitLines with the
			// chosen font and the sheet's label width.
			addresses.addElement(Params.getSplitLines(labels.elementAt(i), font, sheet.getLabelWidth()));
		}

		if (singleLabel)
			return new AddressLabelReport(sheet, fullPage.isSelected(), row, column, font, addresses.elementAt(0));

		return new MultiAddressLabelReport(sheet, row, column, font, addresses);
	}
}
