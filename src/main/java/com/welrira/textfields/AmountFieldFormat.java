package com.welrira.textfields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Title:		AmountFieldFormat
 * Description:	How the amount fields show an amount: a DecimalFormat pattern written with '.' and
 *				',', the decimal and grouping separators shown in their place, the minus sign and
 *				whether it is shown, the currency symbol and whether it is shown, and whether a
 *				negative amount is shown in red. One format may be shared by many fields.
 */
public class AmountFieldFormat
{
	private String  formatPattern;
	private char    decimalSeparator;
	private char    groupingSeparator;
	private char    minusSign;
	private boolean showMinusSign;
	private String  currencySymbol;
	private boolean showCurrencySymbol;
	private boolean showNegativeInRed;


	/**
		Two decimal places with grouping, a minus sign and no currency symbol
	 */
	public AmountFieldFormat()
	{
		this("###,##0.00", '.', ',', '-', true, "", false, false);
	}


	public AmountFieldFormat(String formatPattern, char decimalSeparator, char groupingSeparator, char minusSign,
			boolean showMinusSign, String currencySymbol, boolean showCurrencySymbol, boolean showNegativeInRed)
	{
		this.formatPattern      = formatPattern;
		this.decimalSeparator   = decimalSeparator;
		this.groupingSeparator  = groupingSeparator;
		this.minusSign          = minusSign;
		this.showMinusSign      = showMinusSign;
		this.currencySymbol     = currencySymbol;
		this.showCurrencySymbol = showCurrencySymbol;
		this.showNegativeInRed  = showNegativeInRed;
	}


	/**
		Show an amount, e.g. -1234.5 as "-£1,234.50". Without the minus sign a negative amount
		shows as a positive one (the visual field shows it in red when asked).
	 */
	public String format(double amount)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		symbols.setDecimalSeparator(decimalSeparator);
		symbols.setGroupingSeparator(groupingSeparator);
		DecimalFormat decimalFormat = new DecimalFormat(formatPattern, symbols);
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

		String text = decimalFormat.format(Math.abs(amount));
		// An amount that rounds to zero is not negative
		boolean negative = amount < 0 && !text.equals(decimalFormat.format(0));

		if (showCurrencySymbol && currencySymbol != null)
		{
			text = currencySymbol + text;
		}
		if (negative && showMinusSign)
		{
			text = minusSign + text;
		}
		return text;
	}


	/**
		Read an amount shown in this format, or typed with or without the currency symbol and
		grouping separators. A minus sign anywhere makes it negative.
	 */
	public double parse(String text)
	throws Exception
	{
		String amount = text.trim();
		if (currencySymbol != null && !currencySymbol.equals(""))
		{
			amount = amount.replace(currencySymbol, "");
		}
		// An amount shown with another currency's symbol, e.g. before the currency was changed
		amount = amount.replaceAll("\\p{Sc}", "");

		boolean negative = amount.indexOf(minusSign) >= 0 || amount.indexOf('-') >= 0;
		amount = amount.replace(String.valueOf(minusSign), "").replace("-", "");
		amount = amount.replace(String.valueOf(groupingSeparator), "").replace(decimalSeparator, '.').trim();

		try
		{
			double value = new BigDecimal(amount).doubleValue();
			return negative ? -value : value;
		}
		catch (NumberFormatException e)
		{
			throw new Exception("Invalid Value For An Amount: " + text);
		}
	}


	public String getFormatPattern()
	{
		return formatPattern;
	}


	public void setFormatPattern(String formatPattern)
	{
		this.formatPattern = formatPattern;
	}


	public char getDecimalSeparator()
	{
		return decimalSeparator;
	}


	public void setDecimalSeparator(char decimalSeparator)
	{
		this.decimalSeparator = decimalSeparator;
	}


	public char getGroupingSeparator()
	{
		return groupingSeparator;
	}


	public void setGroupingSeparator(char groupingSeparator)
	{
		this.groupingSeparator = groupingSeparator;
	}


	public char getMinusSign()
	{
		return minusSign;
	}


	public boolean getShowMinusSign()
	{
		return showMinusSign;
	}


	public void setShowMinusSign(boolean showMinusSign)
	{
		this.showMinusSign = showMinusSign;
	}


	public String getCurrencySymbol()
	{
		return currencySymbol;
	}


	public void setCurrencySymbol(String currencySymbol)
	{
		this.currencySymbol = currencySymbol;
	}


	public boolean getShowCurrencySymbol()
	{
		return showCurrencySymbol;
	}


	public void setShowCurrencySymbol(boolean showCurrencySymbol)
	{
		this.showCurrencySymbol = showCurrencySymbol;
	}


	public boolean getShowNegativeInRed()
	{
		return showNegativeInRed;
	}


	public void setShowNegativeInRed(boolean showNegativeInRed)
	{
		this.showNegativeInRed = showNegativeInRed;
	}
}
