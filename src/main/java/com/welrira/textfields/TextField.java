package com.welrira.textfields;

import javax.swing.JTextField;

/**
 * Title:		TextField
 * Description:	Single line text entry field
 */
public class TextField extends JTextField
{
	public TextField()
	{
		super();
	}


	public TextField(int columns)
	{
		super(columns);
	}
}
