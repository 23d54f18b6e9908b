package com.welrira.textfields;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Title:		FormattedTextField
 * Description:	Text field that formats the text as it is entered. Format style 0 enters letters
 *				in upper case; until a style is set the text stays as it is typed.
 */
public class FormattedTextField extends TextField
{
	private byte formatStyle = -1;


	public FormattedTextField(int columns)
	{
		super(columns);

		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter()
		{
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attributes)
			throws BadLocationException
			{
				fb.insertString(offset, format(text), attributes);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attributes)
			throws BadLocationException
			{
				fb.replace(offset, length, format(text), attributes);
			}
		});
	}


	/**
		Set the format style; the text already in the field is formatted again
	 */
	public void setFormatStyle(byte formatStyle)
	{
		this.formatStyle = formatStyle;
		setText(getText());
	}


	private String format(String text)
	{
		if (text != null && formatStyle == 0)
		{
			return text.toUpperCase();
		}
		return text;
	}
}
