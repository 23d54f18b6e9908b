package com.welrira.textfields;

import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Title:		AutoCompleteComboBox
 * Description:	Combo box whose editor completes the typed text from its items: the first item
 *				that is the text, or else starts with it (case ignored), is selected and shown,
 *				with the completed part selected so that typing goes on over it. A strict box
 *				refuses text that starts no item, and on Enter or leaving the editor takes the
 *				item the text starts, or keeps its item.
 */
public class AutoCompleteComboBox extends JComboBox<Object>
{
	private boolean strict = false;
	private boolean completing = false;	// true while the box itself puts text in the editor
	private boolean constructed;


	public AutoCompleteComboBox(List<?> dataList)
	{
		super(new Vector<Object>(dataList));
		constructed = true;
	}


	/**
		Replace the items; the first item is selected
	 */
	public void setDataList(List<?> dataList)
	{
		setModel(new DefaultComboBoxModel<Object>(new Vector<Object>(dataList)));
	}


	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}


	public JTextField getAutoTextFieldEditor()
	{
		return (JTextField) getEditor().getEditorComponent();
	}


	/**
		Keys typed into an editable box go to its editor, so the listener hears the editor too
	 */
	public void addKeyListener(KeyListener listener)
	{
		super.addKeyListener(listener);
		if (constructed)
		{
			getAutoTextFieldEditor().addKeyListener(listener);
		}
	}


	public void updateUI()
	{
		super.updateUI();
		// The look and feel may give the box a new editor
		if (getEditor() != null)
		{
			getAutoTextFieldEditor().setDocument(new AutoCompleteDocument());
		}
	}


	public void configureEditor(ComboBoxEditor editor, Object item)
	{
		boolean wasCompleting = completing;
		completing = true;
		try
		{
			super.configureEditor(editor, item);
		}
		finally
		{
			completing = wasCompleting;
		}
	}


	public void actionPerformed(ActionEvent e)
	{
		if (strict && isEditable())
		{
			Object item = lookupItem(getAutoTextFieldEditor().getText());
			configureEditor(getEditor(), item != null ? item : getSelectedItem());
		}
		super.actionPerformed(e);
	}


	/**
		The item that is the text, else the first that starts with it, case ignored; or null
	 */
	private Object lookupItem(String text)
	{
		Object found = null;
		for (int i = 0; i < getItemCount(); i++)
		{
			Object item = getItemAt(i);
			if (item == null) continue;

			String itemText = item.toString();
			if (itemText.equalsIgnoreCase(text))
			{
				return item;
			}
			if (found == null && itemText.regionMatches(true, 0, text, 0, text.length()))
			{
				found = item;
			}
		}
		return found;
	}


	/**
		The editor's document: completes the text the user types
	 */
	private class AutoCompleteDocument extends PlainDocument
	{
		public void insertString(int offset, String text, AttributeSet attributes)
		throws BadLocationException
		{
			super.insertString(offset, text, attributes);
			if (completing || text == null || !isEditable()) return;

			int typedEnd = offset + text.length();
			Object item = lookupItem(getText(0, getLength()));
			if (item == null && strict)
			{
				super.remove(offset, text.length());
				UIManager.getLookAndFeel().provideErrorFeedback(getAutoTextFieldEditor());
				typedEnd = offset;
				item = lookupItem(getText(0, getLength()));
			}
			if (item == null) return;

			completing = true;
			try
			{
				setSelectedItem(item);
				super.remove(0, getLength());
				super.insertString(0, item.toString(), attributes);
			}
			finally
			{
				completing = false;
			}

			JTextField editor = getAutoTextFieldEditor();
			editor.setCaretPosition(getLength());
			editor.moveCaretPosition(Math.min(typedEnd, getLength()));
		}
	}
}
