package com.welrira.textfields;

/**
 * Title:		LightNumberField
 * Description:	Whole number field, used on screen and as a holder of a number shown as plain
 *				digits. Blank text, or text that is not a number, counts as 0.
 */
public class LightNumberField extends TextField
{
	public LightNumberField()
	{
		super();
	}


	public LightNumberField(int columns)
	{
		super(columns);
	}


	public void setNumber(int number)
	{
		setText(String.valueOf(number));
	}


	/**
		Set the number from text; null or blank text empties the field
	 */
	public void setNumber(String number)
	throws Exception
	{
		if (number == null || number.trim().equals(""))
		{
			setText("");
			return;
		}

		try
		{
			setNumber(Integer.parseInt(number.trim()));
		}
		catch (NumberFormatException e)
		{
			throw new Exception("Invalid Value For A Number: " + number);
		}
	}


	public int getNumber()
	{
		try
		{
			return Integer.parseInt(getText().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
