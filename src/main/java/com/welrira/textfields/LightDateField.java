package com.welrira.textfields;

import com.welrira.axiom.Params;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Title:		LightDateField
 * Description:	Date held without a field on screen. It is shown in one of the display formats
 *				0 to 11 (the order of day, month and year, the month as a number, short or full
 *				name, and a two or four digit year) with the given delimiter, read from text in
 *				that format (or as Params.getDate reads typed dates), and written as a date
 *				literal for the database code in use (Params.dateDBFormat): 1 Access #yyyy-MM-dd#,
 *				3 SQL Server 'yyyyMMdd', any other code 'yyyy-MM-dd' (Derby, MySQL, PostgreSQL).
 *				An empty date shows as "" and is written as null.
 */
public class LightDateField
{
	private Calendar date = null;
	private byte displayFormat = 3;
	private char dateDelimiter = '-';
	private byte dbFormat = 0;


	public LightDateField()
	{
	}


	public void setDisplayFormat(byte displayFormat, char dateDelimiter, byte dbFormat)
	{
		this.displayFormat = displayFormat;
		this.dateDelimiter = dateDelimiter;
		this.dbFormat = dbFormat;
	}


	/**
		Set the date; the time of day is dropped. Null empties the field.
	 */
	public void setDate(Calendar date)
	{
		if (date == null)
		{
			this.date = null;
			return;
		}

		this.date = (Calendar) date.clone();
		this.date.set(Calendar.HOUR_OF_DAY, 0);
		this.date.set(Calendar.MINUTE, 0);
		this.date.set(Calendar.SECOND, 0);
		this.date.set(Calendar.MILLISECOND, 0);
	}


	public void setDate(Date date)
	{
		if (date == null)
		{
			this.date = null;
			return;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setDate(calendar);
	}


	/**
		Set the date from text in the display format; null or empty text empties the field
	 */
	public void setDate(String date)
	throws Exception
	{
		setDate(Params.getDate(date, getDatePattern(displayFormat, dateDelimiter)));
	}


	/**
		The date itself (not a copy), or null when empty
	 */
	public Calendar getDate()
	{
		return date;
	}


	public String getText()
	{
		if (date == null)
		{
			return "";
		}
		return new SimpleDateFormat(getDatePattern(displayFormat, dateDelimiter)).format(date.getTime());
	}


	/**
		The date as a literal for an insert or update statement, or null
	 */
	public String getDBDate()
	{
		return getDBLiteral(date, dbFormat, false);
	}


	/**
		The date as a literal for a query condition, or null
	 */
	public String getDBQueryDate()
	{
		return getDBLiteral(date, dbFormat, false);
	}


	/**
		The SimpleDateFormat pattern of a display format, e.g. 3 with '-' gives "dd-MMM-yyyy".
		Formats 0 to 5 put the day first, 6 to 11 the month; other values give "dd-MMM-yyyy".
	 */
	static String getDatePattern(byte displayFormat, char dateDelimiter)
	{
		if (displayFormat < 0 || displayFormat > 11)
		{
			return "dd-MMM-yyyy";
		}

		String month = (new String[] {"MM", "MMM", "MMMM"})[(displayFormat % 6) / 2];
		String year  = (displayFormat % 2 == 0) ? "yy" : "yyyy";

		if (displayFormat < 6)
		{
			return "dd" + dateDelimiter + month + dateDelimiter + year;
		}
		return month + dateDelimiter + "dd" + dateDelimiter + year;
	}


	/**
		A date, or a date and time, as a literal for the database code, or null
	 */
	static String getDBLiteral(Calendar value, byte dbFormat, boolean withTime)
	{
		if (value == null)
		{
			return "null";
		}

		String pattern = (dbFormat == 3) ? "yyyyMMdd" : "yyyy-MM-dd";
		if (withTime)
		{
			pattern += " HH:mm:ss";
		}
		String literal = new SimpleDateFormat(pattern, Locale.ROOT).format(value.getTime());

		if (dbFormat == 1)
		{
			return "#" + literal + "#";
		}
		return "'" + literal + "'";
	}
}
