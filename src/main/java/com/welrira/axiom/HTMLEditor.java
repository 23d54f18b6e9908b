package com.welrira.axiom;

import com.welrira.utils.CopyAction;
import com.welrira.utils.CutAction;
import com.welrira.utils.PasteAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Title:		HTMLEditor
 * Description:	Editor of HTML text (letters and emails) with bold, italic, underline, cut, copy,
 *				paste, undo and print. An editor holding no text gives "" as its text.
 */
class HTMLEditor extends JPanel
{
	private JEditorPane		editor		= new JEditorPane();
	private UndoManager		undoManager	= new UndoManager();
	private JPanel			toolBar		= new JPanel();
	private JButton			print;

	HTMLEditor()
	{
		editor.setContentType("text/html");
		editor.getDocument().addUndoableEditListener(undoManager);

		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
		addButton(new StyledEditorKit.BoldAction(), Images.boldIcon, "Bold");
		addButton(new StyledEditorKit.ItalicAction(), Images.italicIcon, "Italic");
		addButton(new StyledEditorKit.UnderlineAction(), Images.underlineIcon, "Underline");
		toolBar.add(new JPanel());
		addButton(new CutAction(Images.cutIcon), Images.cutIcon, "Cut");
		addButton(new CopyAction(Images.copyIcon), Images.copyIcon, "Copy");
		addButton(new PasteAction(Images.pasteIcon), Images.pasteIcon, "Paste");

		JButton undo = addButton(null, Images.undoIcon, "Undo");
		undo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (undoManager.canUndo()) undoManager.undo();
			}
		});

		print = addButton(null, Images.printIcon, "Print");
		print.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					print();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(HTMLEditor.this, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		setLayout(new BorderLayout(0, 3));
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	private JButton addButton(Action action, Icon icon, String toolTip)
	{
		JButton button = (action == null) ? new JButton() : new JButton(action);
		button.setText(null);
		button.setIcon(icon);
		button.setToolTipText(toolTip);
		button.setPreferredSize(new Dimension(22, 22));
		// leave the focus (and the selection) with the editor
		button.setFocusable(false);
		toolBar.add(button);
		return button;
	}

	public void setText(String text)
	{
		editor.getDocument().removeUndoableEditListener(undoManager);
		editor.setText((text == null) ? "" : text);
		// setText may keep the document or give the editor a new one
		editor.getDocument().addUndoableEditListener(undoManager);
		undoManager.discardAllEdits();
	}

	/**
	 * The whole HTML document, or "" when it holds no text.
	 */
	public String getText()
	{
		try
		{
			if (editor.getDocument().getText(0, editor.getDocument().getLength()).trim().equals("")) return "";
		}
		catch (BadLocationException e)
		{
		}

		return editor.getText();
	}

	/**
	 * The HTML inside the document's body element.
	 */
	public String getBodyText()
	{
		String text = getText();

		int start = text.indexOf("<body");
		if (start < 0) return text;
		start = text.indexOf(">", start) + 1;

		int end = text.lastIndexOf("</body>");
		if (end < start) end = text.length();

		return text.substring(start, end).trim();
	}

	public void setCaretPosition(int position)
	{
		editor.setCaretPosition(position);
	}

	public void setEditable(boolean editable)
	{
		editor.setEditable(editable);

		for (int i = 0; i < toolBar.getComponentCount(); i++)
		{
			if (toolBar.getComponent(i) != print) toolBar.getComponent(i).setEnabled(editable);
		}
	}

	/**
	 * Insert the text at the caret, in place of any selected text.
	 */
	public void insertString(String text) throws Exception
	{
		editor.replaceSelection(text);
	}

	public void requestFocus()
	{
		editor.requestFocus();
	}

	/**
	 * Print the document on the default printer (or, with no printer, to a file).
	 */
	public void print() throws Exception
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(editor.getPrintable(null, null), job.defaultPage());

		File file = Report.print(job, "Letter", false);
		if (file != null) Params.log("Letter printed to " + file.getPath());
	}
}
