package com.welrira.textfields;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Title:		LightDateTimeField
 * Description:	Date and time held without a field on screen. It is shown as the date in one of
 *				LightDateField's display formats followed by the time (HH:mm:ss with the time
 *				delimiter), or the time alone, read from text in that form, and written as a
 *				date and time literal for the database code in use (Params.dateTimeDBFormat).
 *				An empty value shows as "" and is written as null.
 */
public class LightDateTimeField
{
	private Calendar dateTime = null;
	private byte displayFormat = 3;
	private char dateDelimiter = '-';
	private char timeDelimiter = ':';
	private byte dbFormat = 0;
	private boolean showDatePart = true;


	public LightDateTimeField()
	{
	}


	public void setDisplayFormat(byte displayFormat, char dateDelimiter, char timeDelimiter, byte dbFormat)
	{
		this.displayFormat = displayFormat;
		this.dateDelimiter = dateDelimiter;
		this.timeDelimiter = timeDelimiter;
		this.dbFormat = dbFormat;
	}


	/**
		Show (and read) the date as well as the time, or the time alone
	 */
	public void setShowDatePart(boolean showDatePart)
	{
		this.showDatePart = showDatePart;
	}


	/**
		Set the date and time to the second. Null empties the field.
	 */
	public void setDateTime(Calendar dateTime)
	{
		if (dateTime == null)
		{
			this.dateTime = null;
			return;
		}

		this.dateTime = (Calendar) dateTime.clone();
		this.dateTime.set(Calendar.MILLISECOND, 0);
	}


	public void setDateTime(Date dateTime)
	{
		if (dateTime == null)
		{
			this.dateTime = null;
			return;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		setDateTime(calendar);
	}


	/**
		Set the date and time from text shown by this field; null or empty text empties it
	 */
	public void setDateTime(String dateTime)
	throws Exception
	{
		if (dateTime == null || dateTime.trim().equals(""))
		{
			this.dateTime = null;
			return;
		}
		setDateTime(new SimpleDateFormat(getPattern()).parse(dateTime.trim()));
	}


	/**
		The date and time itself (not a copy), or null when empty
	 */
	public Calendar getDateTime()
	{
		return dateTime;
	}


	public String getText()
	{
		if (dateTime == null)
		{
			return "";
		}
		return new SimpleDateFormat(getPattern()).format(dateTime.getTime());
	}


	/**
		The date and time as a literal for an insert or update statement, or null
	 */
	public String getDBDateTime()
	{
		return LightDateField.getDBLiteral(dateTime, dbFormat, true);
	}


	/**
		The date and time as a literal for a query condition, or null
	 */
	public String getDBQueryDateTime()
	{
		return LightDateField.getDBLiteral(dateTime, dbFormat, true);
	}


	private String getPattern()
	{
		String time = "HH" + timeDelimiter + "mm" + timeDelimiter + "ss";
		if (!showDatePart)
		{
			return time;
		}
		return LightDateField.getDatePattern(displayFormat, dateDelimiter) + " " + time;
	}
}
