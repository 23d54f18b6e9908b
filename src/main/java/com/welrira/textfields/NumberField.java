package com.welrira.textfields;

/**
 * Title:		NumberField
 * Description:	Whole number entry field
 */
public class NumberField extends LightNumberField
{
	public NumberField()
	{
		super();
	}


	public NumberField(int columns)
	{
		super(columns);
	}
}
