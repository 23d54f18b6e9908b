package com.welrira.textfields;

import javax.swing.JTextArea;

/**
 * Title:		TextArea
 * Description:	Multi line text entry field
 */
public class TextArea extends JTextArea
{
	public TextArea(int rows, int columns)
	{
		super(rows, columns);
	}
}
