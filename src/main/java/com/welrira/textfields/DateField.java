package com.welrira.textfields;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Calendar;

import javax.swing.JOptionPane;

/**
 * Title:		DateField
 * Description:	Date entry field. Typed text is read as LightDateField reads it and shown again in
 *				the display format when the field loses the focus; text that is not a date is
 *				reported and the focus goes back to the field.
 */
public class DateField extends TextField
{
	private LightDateField date = new LightDateField();


	public DateField(int columns)
	{
		super(columns);

		addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent fe)
			{
				try
				{
					date.setDate(getText().trim());
					setText(date.getText());
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(DateField.this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					requestFocus();
				}
			}
		});
	}


	public void setDisplayFormat(byte displayFormat, char dateDelimiter, byte dbFormat)
	{
		date.setDisplayFormat(displayFormat, dateDelimiter, dbFormat);
	}


	/**
		The date typed, or null when the field is empty or holds no date
	 */
	public Calendar getDate()
	{
		readText();
		return date.getDate();
	}


	public String getDBDate()
	{
		readText();
		return date.getDBDate();
	}


	public String getDBQueryDate()
	{
		readText();
		return date.getDBQueryDate();
	}


	private void readText()
	{
		try
		{
			date.setDate(getText().trim());
		}
		catch (Exception e)
		{
			date.setDate((Calendar) null);
		}
	}
}
