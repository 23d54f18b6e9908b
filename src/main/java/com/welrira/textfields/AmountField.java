package com.welrira.textfields;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Title:		AmountField
 * Description:	Amount entry field. It shows its amount in its AmountFieldFormat, a negative
 *				amount in red when the format asks for it, and reads typed text when the amount
 *				is asked for. Typed text is shown in the format when the field loses the focus.
 */
public class AmountField extends TextField
{
	private LightAmountField amount = new LightAmountField();
	private String shownText = "";
	private Color normalColour;


	public AmountField()
	{
		super();
		init();
	}


	public AmountField(int columns)
	{
		super(columns);
		init();
	}


	private void init()
	{
		normalColour = getForeground();

		addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent fe)
			{
				try
				{
					if (!getText().equals(shownText)) setAmount(getText());
				}
				catch (Exception e)
				{
					// The text stays for the user to correct; meanwhile it counts as 0
					Toolkit.getDefaultToolkit().beep();
				}
			}
		});
	}


	public void setAmount(double amount)
	{
		this.amount.setAmount(amount);
		showAmount();
	}


	/**
		Set the amount from text in the amount format; blank text empties the field
	 */
	public void setAmount(String text)
	throws Exception
	{
		amount.setAmount(text);
		showAmount();
	}


	/**
		The amount shown, or the amount typed since; text that is not an amount counts as 0
	 */
	public double getAmount()
	{
		if (!getText().equals(shownText))
		{
			try
			{
				amount.setAmount(getText());
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		return amount.getAmount();
	}


	public void setAmountFormat(AmountFieldFormat amountFormat)
	{
		getAmount();
		amount.setAmountFormat(amountFormat);
		showAmount();
	}


	public AmountFieldFormat getAmountFormat()
	{
		return amount.getAmountFormat();
	}


	private void showAmount()
	{
		setText(amount.getText());
		shownText = getText();

		if (amount.getAmount() < 0 && amount.getAmountFormat().getShowNegativeInRed())
		{
			setForeground(Color.red);
		}
		else
		{
			setForeground(normalColour);
		}
	}
}
