package com.welrira.textfields;

/**
 * Title:		LightAmountField
 * Description:	Amount held without a field on screen: set from a number or from text shown in
 *				its AmountFieldFormat, and shown as text in that format when asked, so a change
 *				to the format shows at once. Empty until an amount is set; empty shows as "" and
 *				counts as 0.
 */
public class LightAmountField
{
	private double amount = 0;
	private boolean empty = true;
	private AmountFieldFormat amountFormat = new AmountFieldFormat();


	public LightAmountField()
	{
	}


	public void setAmount(double amount)
	{
		this.amount = amount;
		empty = false;
	}


	/**
		Set the amount from text in the amount format; null or blank text empties the field
	 */
	public void setAmount(String text)
	throws Exception
	{
		if (text == null || text.trim().equals(""))
		{
			amount = 0;
			empty = true;
		}
		else
		{
			amount = amountFormat.parse(text);
			empty = false;
		}
	}


	public double getAmount()
	{
		return amount;
	}


	public void setAmountFormat(AmountFieldFormat amountFormat)
	{
		this.amountFormat = amountFormat;
	}


	public AmountFieldFormat getAmountFormat()
	{
		return amountFormat;
	}


	public String getText()
	{
		if (empty)
		{
			return "";
		}
		return amountFormat.format(amount);
	}
}
