/*
 * Shows the number and date display settings from row ID 1 of tblSystemParameters on two tabs,
 * Amounts and Dates, and writes them back. find clears the fields, fills them from the row and
 * then takes a snapshot through getValues; modified compares a fresh snapshot with it, so every
 * path that changes what is stored must take a new snapshot afterwards. save first checks that
 * each of the four delimiters is exactly one character. It then inserts row 1 if it is missing and
 * otherwise updates it, takes the snapshot and has Params reread the row.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Title:		ParameterDetails
 * Description:	System configuration: the number and date display settings in row 1 of
 *				tblSystemParameters, the columns Params.readParameterDetails reads. After a save
 *				Params reads them again, so amounts and dates show by the new settings.
 */
class ParameterDetails extends JPanel implements ApplicationScreenInterface
{
	/**
	 * The position of a pattern in this array is what the DateFormat and DateTimeFormat columns
	 * hold: save writes the selected index and find selects by it. Reordering the array would
	 * change the meaning of rows already stored.
	 */
	private static final String[] dateFormats = {"dd-mm-yy", "dd-mm-yyyy", "dd-mmm-yy", "dd-mmm-yyyy", "dd-mmmm-yy", "dd-mmmm-yyyy",
												 "mm-dd-yy", "mm-dd-yyyy", "mmm-dd-yy", "mmm-dd-yyyy", "mmmm-dd-yy", "mmmm-dd-yyyy"};

	private JTabbedPane parameterDetailsPane = new JTabbedPane();
	private TextField groupDelimiter = new TextField(2);
	private TextField decimalDelimiter = new TextField(2);
	private JCheckBox showGroupDelimiter = new JCheckBox("", false);
	private JCheckBox showNegativeInRed = new JCheckBox("", false);
	/**
	 * Made editable in the constructor, so a symbol outside Params.amountCurrencySymbols can be
	 * typed; getSelectedItem then returns the typed text.
	 */
	private JComboBox<String> currencySymbol = new JComboBox<String>(Params.amountCurrencySymbols);
	private TextField currencyCode = new TextField(4);
	/**
	 * Items run "0" to "5" in order, so the selected index equals the number of decimal places.
	 * save writes the index, and find selects the item by the stored number's text.
	 */
	private JComboBox<String> decimalPlaces = new JComboBox<String>(new String[] {"0", "1", "2", "3", "4", "5"});
	/**
	 * Index 0 is day before month and 1 is month before day. find maps any nonzero stored value to
	 * 1.
	 */
	private JComboBox<String> dateInputFormat = new JComboBox<String>(new String[] {"Day before month", "Month before day"});
	private TextField dateDelimiter = new TextField(2);
	private TextField timeDelimiter = new TextField(2);
	private JComboBox<String> dateFormat = new JComboBox<String>(dateFormats);
	private JComboBox<String> dateTimeFormat = new JComboBox<String>();

	// The values as last found or saved, to tell whether the screen has been changed
	private Vector<Object> storedValues = new Vector<Object>();

	ParameterDetails()
	{
		currencySymbol.setEditable(true);
		// Built from the same array with " hh:mm" appended, so both date combos share indexes. For
		// example, index 2 is "dd-mmm-yy" in one and "dd-mmm-yy hh:mm" in the other.
		for (int i = 0; i < dateFormats.length; i++)
			dateTimeFormat.addItem(dateFormats[i] + " hh:mm");
		// Combos as high as the text fields, so that they stay level with their labels
		JComboBox[] combos = {currencySymbol, decimalPlaces, dateInputFormat, dateFormat, dateTimeFormat};
		// Height is fixed at 20 and width is kept at no less than 60. A combo whose preferred
		// width is 45 becomes 60 wide.
		for (int i = 0; i < combos.length; i++)
			combos[i].setPreferredSize(new Dimension(Math.max((int) combos[i].getPreferredSize().getWidth(), 60), 20));

		// The label and field arrays pair by index, since setupPanel adds fields[i] beside
		// labels[i]. Both must have the same length.
		parameterDetailsPane.add("Amounts", setupPanel(
				new String[] {"Group delimiter: ", "Decimal delimiter: ", "Show group delimiter: ", "Show negative in red: ",
							  "Currency symbol: ", "Currency code: ", "Decimal places: "},
				new JComponent[] {groupDelimiter, decimalDelimiter, showGroupDelimiter, showNegativeInRed,
								  currencySymbol, currencyCode, decimalPlaces}));
		parameterDetailsPane.add("Dates", setupPanel(
				new String[] {"Date input: ", "Date delimiter: ", "Time delimiter: ", "Date format: ", "Date and time format: "},
				new JComponent[] {dateInputFormat, dateDelimiter, timeDelimiter, dateFormat, dateTimeFormat}));

		Box workBox = Box.createVerticalBox();
		workBox.add(Box.createVerticalStrut(60));
		workBox.add(parameterDetailsPane);

		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		add(workBox);
	}

	private JPanel setupPanel(String[] labels, JComponent[] fields)
	{
		// One grid for labels and fields, so each label stays level with its field.
		JPanel gridPanel = new JPanel();
		gridPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		// Only a 3-pixel bottom gap separates the rows.
		constraints.insets = new Insets(0, 0, 3, 0);
		for (int i = 0; i < labels.length; i++)
		{
			constraints.gridy = i;
			constraints.gridx = 0;
			gridPanel.add(new JLabel(labels[i]), constraints);
			constraints.gridx = 1;
			gridPanel.add(fields[i], constraints);
		}
		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		parameterPanel.add(gridPanel);
		parameterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		return parameterPanel;
	}

	public void init()
	{
		// Reloads from the database each time the screen is opened, then shows the first tab.
		find();
		parameterDetailsPane.setSelectedIndex(0);
		groupDelimiter.requestFocus();
	}

	public void clearFilter()
	{
	}

	public void clear()
	{
		groupDelimiter.setText("");
		decimalDelimiter.setText("");
		showGroupDelimiter.setSelected(false);
		showNegativeInRed.setSelected(false);
		currencySymbol.setSelectedItem("");
		currencyCode.setText("");
		decimalPlaces.setSelectedIndex(0);
		dateInputFormat.setSelectedIndex(0);
		dateDelimiter.setText("");
		timeDelimiter.setText("");
		dateFormat.setSelectedIndex(0);
		dateTimeFormat.setSelectedIndex(0);
		// Snapshot taken after clearing, so a blank screen counts as unmodified.
		storedValues = getValues();
	}

	public void find()
	{
		// Clearing first means that when row 1 is missing or the query fails, the fields stay
		// blank and the final snapshot matches them.
		clear();
		String query = " select GroupDelimiter," +
				"        DecimalDelimiter," +
				"        ShowGroupDelimiter," +
				"        ShowNegativeInRed," +
				"        CurrencySymbol," +
				"        CurrencyCode," +
				"        DecimalPlaces," +
				"        DateInputFormat," +
				"        DateDelimiter," +
				"        TimeDelimiter," +
				"        DateFormat," +
				"        DateTimeFormat" +
				" from   tblSystemParameters" +
				" where  ID = 1";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			// Only one row is read. If there is no row with ID 1, the cleared values remain.
			if (resultSet.next())
			{
				groupDelimiter.setText(text(resultSet.getString(1)));
				decimalDelimiter.setText(text(resultSet.getString(2)));
				// Flags are stored as "T" or "F". Anything other than "T", null included, leaves
				// the box unchecked.
				showGroupDelimiter.setSelected("T".equals(resultSet.getString(3)));
				showNegativeInRed.setSelected("T".equals(resultSet.getString(4)));
				// Trimmed here and also on save, so the text shown matches what is written back.
				currencySymbol.setSelectedItem(text(resultSet.getString(5)).trim());
				currencyCode.setText(text(resultSet.getString(6)).trim());
				// A stored number outside 0 to 5 matches no item, and the selection stays at index
				// 0 from clear.
				decimalPlaces.setSelectedItem(String.valueOf(resultSet.getInt(7)));
				dateInputFormat.setSelectedIndex(resultSet.getByte(8) == 0 ? 0 : 1);
				dateDelimiter.setText(text(resultSet.getString(9)));
				timeDelimiter.setText(text(resultSet.getString(10)));
				int format = resultSet.getByte(11);
				// A stored value outside the array leaves index 0, set by clear, selected. The
				// same holds for the date-and-time format below.
				if (format >= 0 && format < dateFormats.length)
					dateFormat.setSelectedIndex(format);
				format = resultSet.getByte(12);
				if (format >= 0 && format < dateFormats.length)
					dateTimeFormat.setSelectedIndex(format);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			// The error is only shown. The snapshot below is still taken of whatever the screen
			// holds.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		storedValues = getValues();
	}

	public void add()
	{
	}

	public void delete() throws Exception
	{
	}

	private void checkMand() throws Exception
	{
		// Empty text and text of two or more characters are both refused; for example ", " fails.
		// No database work starts unless all four delimiters pass.
		if (groupDelimiter.getText().length() != 1)
			throw new Exception("Please enter one character as the group delimiter");
		if (decimalDelimiter.getText().length() != 1)
			throw new Exception("Please enter one character as the decimal delimiter");
		if (dateDelimiter.getText().length() != 1)
			throw new Exception("Please enter one character as the date delimiter");
		if (timeDelimiter.getText().length() != 1)
			throw new Exception("Please enter one character as the time delimiter");
	}

	public void save() throws Exception
	{
		checkMand();

		// Probing for row 1 decides between insert and update, so the table ends up with one row
		// with ID 1.
		boolean insert = true;
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select 0 from tblSystemParameters where ID = 1");
			if (resultSet.next())
				insert = false;
			resultSet.close();

			String saveStatement;
			if (insert)
				saveStatement = " insert into tblSystemParameters" +
						"   (GroupDelimiter, DecimalDelimiter, ShowGroupDelimiter, ShowNegativeInRed, CurrencySymbol, CurrencyCode," +
						"    DecimalPlaces, DateInputFormat, DateDelimiter, TimeDelimiter, DateFormat, DateTimeFormat, ID)" +
						" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)";
			else
				saveStatement = " update tblSystemParameters set" +
						"   GroupDelimiter = ?, DecimalDelimiter = ?, ShowGroupDelimiter = ?, ShowNegativeInRed = ?, CurrencySymbol = ?," +
						"   CurrencyCode = ?, DecimalPlaces = ?, DateInputFormat = ?, DateDelimiter = ?, TimeDelimiter = ?," +
						"   DateFormat = ?, DateTimeFormat = ?" +
						" where ID = 1";

			String symbol = (String) currencySymbol.getSelectedItem();
			PreparedStatement statement = DatabaseManager.prepareStatement("db", saveStatement);
			statement.setString(1, groupDelimiter.getText());
			statement.setString(2, decimalDelimiter.getText());
			statement.setString(3, showGroupDelimiter.isSelected() ? "T" : "F");
			statement.setString(4, showNegativeInRed.isSelected() ? "T" : "F");
			statement.setString(5, (symbol == null) ? "" : symbol.trim());
			statement.setString(6, currencyCode.getText().trim());
			// The index is stored rather than the item text; with items "0" to "5", index 2 means
			// two places.
			statement.setInt(7, decimalPlaces.getSelectedIndex());
			statement.setInt(8, dateInputFormat.getSelectedIndex());
			statement.setString(9, dateDelimiter.getText());
			statement.setString(10, timeDelimiter.getText());
			statement.setInt(11, dateFormat.getSelectedIndex());
			statement.setInt(12, dateTimeFormat.getSelectedIndex());
			try
			{
				statement.executeUpdate();
			}
			finally
			{
				// Closed in finally, so the statement is released even when executeUpdate fails.
				statement.close();
			}
		}
		catch (SQLException ex)
		{
			// SQL errors are rethrown with their state and code. The snapshot and the Params
			// reread below are then skipped, so the screen still counts as modified.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		storedValues = getValues();
		// The program takes up the new settings straight away
		Params.readParameterDetails();
	}

	public boolean modified()
	{
		// Vectors compare element by element, so getValues must always add the values in the same
		// order.
		return !getValues().equals(storedValues);
	}

	private Vector<Object> getValues()
	{
		Vector<Object> values = new Vector<Object>();
		values.addElement(groupDelimiter.getText());
		values.addElement(decimalDelimiter.getText());
		values.addElement(Boolean.valueOf(showGroupDelimiter.isSelected()));
		values.addElement(Boolean.valueOf(showNegativeInRed.isSelected()));
		// text turns a null selection into "", so a null symbol and an empty one compare equal.
		values.addElement(text((String) currencySymbol.getSelectedItem()));
		values.addElement(currencyCode.getText());
		values.addElement(new Integer(decimalPlaces.getSelectedIndex()));
		values.addElement(new Integer(dateInputFormat.getSelectedIndex()));
		values.addElement(dateDelimiter.getText());
		values.addElement(timeDelimiter.getText());
		values.addElement(new Integer(dateFormat.getSelectedIndex()));
		values.addElement(new Integer(dateTimeFormat.getSelectedIndex()));
		return values;
	}

	private static String text(String value)
	{
		// Maps a null database value or selection to "", so setText and the snapshot comparison
		// never see null.
		return (value == null) ? "" : value;
	}
}
