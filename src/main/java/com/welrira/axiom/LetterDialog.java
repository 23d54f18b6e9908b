/*
 * Builds a dialog that starts a letter with the caller's HTML heading, lets the user append a
 * standard letter merged for the contact, edit the result and print it. The caller constructs it
 * with a parent, sets the parent type, parent ID, contact ID, address ID and heading, and then
 * calls createLetter. The setters must come first, because showStandardLetter passes those fields
 * to StandardLetterDetails.getStandardLetterText. Print sends the editor's text to the printer,
 * then reaches the parent's letterCreated method by reflection, and closes the dialog only when
 * both steps succeed.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Title:		LetterDialog
 * Description:	Writes one letter to a contact: the heading given by the caller followed by the
 *				text of a chosen standard letter (merged for the contact), edited and printed.
 *				The parent's letterCreated(String standardLetterName, String letterText) is then
 *				called, which records the letter in the contact's history.
 */
class LetterDialog
{
	/**
	 * Any object can be the parent, provided its class has a public letterCreated(String, String)
	 * method, because okayAction finds that method by reflection on the runtime class.
	 */
	private Object				parent;
	private byte				parentType;
	private long				parentID;
	private long				contactID;
	private long				addressID;
	/**
	 * Kept apart from the editor so that each standard letter choice can rebuild the text from the
	 * heading alone.
	 */
	private String				message			= "";

	private EscapeDialog		dialog;
	private JComboBox			standardLetter	= new JComboBox();
	private HTMLEditor			letterText;

	/**
	 * Parallel to the combo box items: element i holds the tblStandardLetter ID of item i, and
	 * element 0 holds 0 for the leading blank item.
	 */
	private Vector<Integer>		standardLetterIDs	= new Vector<Integer>();

	LetterDialog(Object parent)
	{
		this.parent = parent;
	}

	public void setParentType(byte parentType)
	{
		this.parentType = parentType;
	}

	public void setParentID(long parentID)
	{
		this.parentID = parentID;
	}

	public void setContactID(long contactID)
	{
		this.contactID = contactID;
	}

	public void setAddressID(long addressID)
	{
		this.addressID = addressID;
	}

	/**
	 * The letter's heading (HTML).
	 */
	public void setMessage(String message)
	{
		this.message = (message == null) ? "" : message;
	}

	/**
	 * Show the letter dialog.
	 */
	public void createLetter() throws Exception
	{
		// The list is filled before its action listener is attached, so the selection made while
		// filling does not call showStandardLetter before letterText exists. A second createLetter
		// call on the same object would append the entries a second time.
		getStandardLetters(standardLetter, standardLetterIDs);

		letterText = new HTMLEditor();
		letterText.setPreferredSize(new Dimension(800, 500));
		letterText.setText(message);
		letterText.setCaretPosition(0);

		standardLetter.setEditable(false);
		standardLetter.setBackground(Color.white);
		standardLetter.setFont(standardLetter.getFont().deriveFont(Font.PLAIN));
		// Each new selection replaces the whole editor text, user edits included, with the heading
		// followed by the newly chosen letter.
		standardLetter.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					showStandardLetter();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		dialog = new EscapeDialog(Params.frame, "Write A Letter To The Contact", false);
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				standardLetter.requestFocus();
			}
		});

		JPanel standardLetterPanel = new JPanel();
		standardLetterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		standardLetterPanel.add(new JLabel("Standard letter: "));
		standardLetterPanel.add(standardLetter);

		final JButton okay = new JButton("Print");
		okay.setPreferredSize(new Dimension(80, 25));
		okay.setMnemonic('P');
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					// The wait cursor covers printing and the parent's callback. Both paths
					// restore the default cursor, and an error leaves the dialog open with its
					// text intact.
					dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					okayAction();
					dialog.setCursor(Cursor.getDefaultCursor());
				}
				catch (Exception ex)
				{
					dialog.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JButton cancel = new JButton("Cancel");
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				dialog.dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);
		buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout(0, 10));
		topPanel.add(standardLetterPanel, BorderLayout.WEST);
		topPanel.add(buttonPanel, BorderLayout.EAST);

		JPanel letterPanel = new JPanel();
		letterPanel.setLayout(new BorderLayout());
		letterPanel.add(topPanel, BorderLayout.NORTH);
		letterPanel.add(letterText, BorderLayout.CENTER);
		letterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(letterPanel, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(Params.frame);
		dialog.setVisible(true);
	}

	/**
	 * Fill the standard letter list (also EmailParameterDialog's), after a blank entry with ID 0.
	 */
	static void getStandardLetters(JComboBox standardLetter, Vector<Integer> standardLetterIDs) throws Exception
	{
		// The blank entry at index 0 pairs with ID 0, which showStandardLetter treats as no letter
		// and okayAction records as an empty letter name.
		standardLetter.addItem("");
		standardLetterIDs.addElement(Integer.valueOf(0));

		try
		{
			// Each row adds its ID and then its name, so the combo box and the vector keep the
			// same index for the same letter, in name order.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					" select ID, Name from tblStandardLetter order by Name");

			while (resultSet.next())
			{
				String name = resultSet.getString(2);
				standardLetterIDs.addElement(Integer.valueOf(resultSet.getInt(1)));
				standardLetter.addItem((name == null) ? "" : name.trim());
			}

			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
	}

	/**
	 * Put the chosen standard letter, merged for the contact, after the heading.
	 */
	private void showStandardLetter() throws Exception
	{
		// Math.max turns a selected index of -1 into 0, the blank entry. For example, choosing the
		// third item reads element 2 of standardLetterIDs.
		int standardLetterID = standardLetterIDs.elementAt(Math.max(standardLetter.getSelectedIndex(), 0)).intValue();

		String text = message;

		if (standardLetterID != 0)
		{
			// The merged text is loaded into a separate HTMLEditor, and only its getBodyText
			// result is appended after the heading.
			HTMLEditor mergedLetter = new HTMLEditor();
			mergedLetter.setText(StandardLetterDetails.getStandardLetterText(standardLetterID, parentType, parentID,
					contactID, addressID, Params.frame));
			text = message + mergedLetter.getBodyText();
		}

		letterText.setText(text);
		letterText.setCaretPosition(0);
	}

	private void okayAction() throws Exception
	{
		// Only a real choice (an index above 0) names the letter; with the blank entry the parent
		// receives an empty name.
		String standardLetterName = "";
		if (standardLetter.getSelectedIndex() > 0) standardLetterName = (String) standardLetter.getSelectedItem();

		String text = letterText.getText();

		letterText.print();

		try
		{
			// getMethod finds only public methods of the runtime class or its supertypes. If no
			// such method exists, NoSuchMethodException is thrown after printing has already
			// happened, and the dialog stays open.
			Method letterCreatedMethod = parent.getClass().getMethod("letterCreated",
					new Class[] {String.class, String.class});
			letterCreatedMethod.invoke(parent, new Object[] {standardLetterName, text});
		}
		catch (InvocationTargetException ex)
		{
			// An exception thrown inside letterCreated arrives wrapped. Its cause's message is
			// passed on, and dispose below is skipped.
			throw new Exception(ex.getCause().getMessage());
		}

		dialog.dispose();
	}
}
