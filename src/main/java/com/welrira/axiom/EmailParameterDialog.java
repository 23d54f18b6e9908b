/*
 * Builds and shows a non-modal dialog for composing one email, then hands the result to the parent
 * object. The setters fill the fields and must run before getParameters. That method loads the
 * standard letters and either the Outlook accounts or the user's SMTP sender and signature, and
 * only then lays out the dialog, reading fromName and fromList as it does. Send checks the
 * addresses and subject, wraps the text in the SMTP signature when there is one, packs everything
 * into SendEmailParameters and calls the parent's public sendEmail(SendEmailParameters) by
 * reflection. The dialog closes only if that call returns without error.
 */
package com.welrira.axiom;

import com.moyosoft.connector.com.ComUtil;
import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.com.Variant;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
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
 * Title:		EmailParameterDialog
 * Description:	Composes one email: sender, recipients, subject, standard letter, importance and
 *				Outlook account (when sending through Outlook), attachments and the HTML text.
 *				Ok hands the email as SendEmailParameters to the parent's
 *				sendEmail(SendEmailParameters), which sends it. Sent through SMTP, the user's
 *				signature (tblUserEmail) is added to the text.
 */
class EmailParameterDialog
{
	/**
	 * Any object with a public sendEmail(SendEmailParameters) method; the method is looked up by
	 * reflection at send time, so no interface ties the parent to this class.
	 */
	private Object					parent;
	/**
	 * True selects the Outlook path, which shows the account and importance choices and adds no
	 * signature. False selects the SMTP path, which reads the sender and signature from
	 * tblUserEmail.
	 */
	private boolean					useOutlook;
	/**
	 * Above zero, the standard letter is merged for the record given by parentID, contactID and
	 * addressID; zero gives the unmerged letter text.
	 */
	private byte					parentType			= 0;
	private long					parentID			= 0;
	private long					contactID			= 0;
	private long					addressID			= 0;
	private String					fromName			= "";
	/**
	 * The sender address, kept non-null so createDialog and getUserEmail can compare it with "".
	 */
	private String					fromList			= "";
	/**
	 * HTML signature, read only on the SMTP path; it stays null when none is stored.
	 */
	private String					signature			= null;

	private EscapeDialog			dialog;
	private JLabel					emailFrom			= new JLabel();
	private TextField				emailTo				= new TextField(60);
	private TextField				emailCC				= new TextField(60);
	private TextField				emailBCC			= new TextField(60);
	private TextField				emailSubject		= new TextField(60);
	private JComboBox				standardLetter		= new JComboBox();
	private JComboBox				importanceType		= new JComboBox(Params.emailImportanceTypes);
	private JComboBox				outlookAccount		= new JComboBox();
	private EmailMessageAttachments	messageAttachments	= new EmailMessageAttachments();
	private HTMLEditor				emailMessage		= new HTMLEditor();

	/**
	 * Parallel to the standardLetter entries: the ID at index i belongs to the combo entry at
	 * index i.
	 */
	private Vector<Integer>			standardLetterIDs	= new Vector<Integer>();

	EmailParameterDialog(Object parent, boolean useOutlook)
	{
		this.parent = parent;
		this.useOutlook = useOutlook;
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

	public void setFromName(String fromName)
	{
		this.fromName = (fromName == null) ? "" : fromName;
	}

	public void setFromList(String fromList)
	{
		this.fromList = (fromList == null) ? "" : fromList;
	}

	public void setToList(String toList)
	{
		emailTo.setText(toList);
	}

	public void setCCList(String ccList)
	{
		emailCC.setText(ccList);
	}

	public void setBCCList(String bccList)
	{
		emailBCC.setText(bccList);
	}

	public void setSubject(String subject)
	{
		emailSubject.setText(subject);
	}

	public void setMessage(String message)
	{
		emailMessage.setText(message);
		// Moves the caret to the start so the text opens scrolled to the top instead of at its
		// end.
		emailMessage.setCaretPosition(0);
	}

	public void setAttachments(Vector<File> attachments)
	{
		// Going through addAttachments means a file already attached is not listed twice.
		messageAttachments.addAttachments(attachments.toArray(new File[attachments.size()]));
	}

	/**
	 * Show the dialog; the email is sent when Ok is pressed.
	 */
	public void getParameters()
	{
		try
		{
			// Load failures here are shown, but the dialog is still built with whatever was
			// loaded.
			LetterDialog.getStandardLetters(standardLetter, standardLetterIDs);

			if (useOutlook)
			{
				// The Outlook connection is created once and kept in Params for later dialogs.
				if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();
				getOutlookAccounts(Params.outlookApplication.getApplicationDispatch());
			}
			else
				getUserEmail();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		createDialog();
	}

	private void createDialog()
	{
		// Non-modal: getParameters returns right after showing the dialog, and the email is sent
		// from the Send button's handler.
		dialog = new EscapeDialog(Params.frame, "Send An Email", false);
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// Focus goes to the first field the user still has to fill: To when it is empty,
				// otherwise Subject.
				if (emailTo.getText().equals(""))
					emailTo.requestFocus();
				else
					emailSubject.requestFocus();
			}
		});

		// For fromName "N" and fromList "A" the label reads "N <A>"; an empty name, or one equal
		// to the address, shows the address alone.
		if (fromName.equals("") || fromName.equals(fromList))
			emailFrom.setText(fromList);
		else
			emailFrom.setText(fromName + " <" + fromList + ">");

		setComboBox(standardLetter);
		// Picking a letter replaces the whole message text.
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

		setComboBox(importanceType);
		setComboBox(outlookAccount);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new GridLayout(0, 1, 0, 8));
		labelPanel.add(new JLabel("From: "));
		labelPanel.add(new JLabel("To: "));
		labelPanel.add(new JLabel("CC: "));
		labelPanel.add(new JLabel("BCC: "));
		labelPanel.add(new JLabel("Subject: "));
		labelPanel.add(new JLabel("Standard letter: "));
		// The importance row is added to both grids only on the Outlook path, so both grids keep
		// the same row count and each label stays level with its field.
		if (useOutlook) labelPanel.add(new JLabel("Email importance: "));

		// This row also holds the Outlook account combo, so both choices appear only on the
		// Outlook path.
		JPanel importancePanel = leftAligned(importanceType);
		importancePanel.add(new JLabel("    Outlook account: "));
		importancePanel.add(outlookAccount);

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(0, 1, 0, 3));
		fieldPanel.add(leftAligned(emailFrom));
		fieldPanel.add(leftAligned(emailTo));
		fieldPanel.add(leftAligned(emailCC));
		fieldPanel.add(leftAligned(emailBCC));
		fieldPanel.add(leftAligned(emailSubject));
		fieldPanel.add(leftAligned(standardLetter));
		if (useOutlook) fieldPanel.add(importancePanel);

		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailPanel.add(labelPanel);
		detailPanel.add(fieldPanel);

		JButton addAttachment = new JButton(Images.addIcon);
		addAttachment.setPreferredSize(new Dimension(22, 22));
		addAttachment.setToolTipText("Add attachment(s)");
		addAttachment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				File[] files = Params.chooseFiles(dialog, "", FileDialog.LOAD);
				if (files.length > 0) messageAttachments.addAttachments(files);
			}
		});

		JButton deleteAttachment = new JButton(Images.deleteIcon);
		deleteAttachment.setPreferredSize(new Dimension(22, 22));
		deleteAttachment.setToolTipText("Delete attachment(s)");
		deleteAttachment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					messageAttachments.delete();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JPanel attachmentControlPanel = new JPanel();
		attachmentControlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
		attachmentControlPanel.add(addAttachment);
		attachmentControlPanel.add(deleteAttachment);

		JPanel attachmentPanel = new JPanel();
		attachmentPanel.setLayout(new BorderLayout());
		attachmentPanel.add(attachmentControlPanel, BorderLayout.WEST);
		attachmentPanel.add(messageAttachments, BorderLayout.CENTER);

		final JButton okay = new JButton("Send");
		okay.setPreferredSize(new Dimension(80, 25));
		okay.setMnemonic('S');
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					// The wait cursor covers the reflective send. Both the normal path and the
					// catch reset it, so an error does not leave it showing.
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
		// Two rows stack Send above Cancel.
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);
		buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		// NORTH keeps the buttons at their preferred height at the top instead of stretching them.
		controlPanel.add(buttonPanel, BorderLayout.NORTH);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout(0, 10));
		topPanel.add(detailPanel, BorderLayout.WEST);
		topPanel.add(attachmentPanel, BorderLayout.SOUTH);
		topPanel.add(controlPanel, BorderLayout.EAST);

		// Initial size of the editing area, which pack takes into account.
		emailMessage.setPreferredSize(new Dimension(800, 400));

		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new BorderLayout(0, 5));
		emailPanel.add(topPanel, BorderLayout.NORTH);
		emailPanel.add(emailMessage, BorderLayout.CENTER);
		emailPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(emailPanel, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(Params.frame);
		dialog.setVisible(true);
	}

	private void setComboBox(JComboBox comboBox)
	{
		comboBox.setEditable(false);
		comboBox.setBackground(Color.white);
		comboBox.setFont(comboBox.getFont().deriveFont(Font.PLAIN));
	}

	private JPanel leftAligned(java.awt.Component component)
	{
		// A FlowLayout wrapper keeps the component at its preferred width instead of stretching it
		// to the grid cell.
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(component);
		return panel;
	}

	/**
	 * The current user's SMTP sender and signature.
	 */
	private void getUserEmail() throws Exception
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try
		{
			statement = DatabaseManager.prepareStatement("db",
					" select SMTPEmailName, SMTPEmailAddress, SMTPEmailSignature from tblUserEmail where UserID = ?");
			statement.setString(1, Params.userID);
			resultSet = statement.executeQuery();

			if (resultSet.next())
			{
				// A sender already given through setFromList wins, so the stored SMTP name and
				// address are used only when none was given; the signature is read either way.
				if (fromList.equals(""))
				{
					fromName = (resultSet.getString(1) == null) ? "" : resultSet.getString(1).trim();
					fromList = (resultSet.getString(2) == null) ? "" : resultSet.getString(2).trim();
				}

				signature = resultSet.getString(3);
				if (signature != null) signature = signature.trim();
			}

			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			// SQL errors are rethrown as plain Exceptions whose message carries the SQL state and
			// vendor error code, ready for the error dialog.
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
		finally
		{
			// The nested finally closes the statement even if closing the result set throws. Both
			// are already closed on the normal path, and closing again has no effect under JDBC.
			try
			{
				if (resultSet != null) resultSet.close();
			}
			finally
			{
				if (statement != null) statement.close();
			}
		}
	}

	private void getOutlookAccounts(Dispatch application)
	{
		// A leading blank entry is selected by default and is sent as an empty account name.
		outlookAccount.addItem("");

		Dispatch namespaceDispatch = application.invokeGetter("Session").getDispatch();
		// If Session or Accounts is unavailable, only the blank entry remains.
		if (namespaceDispatch == null) return;

		Dispatch accountsDispatch = namespaceDispatch.invokeGetter("Accounts").getDispatch();
		if (accountsDispatch == null) return;

		int accountCount = accountsDispatch.invokeGetter("Count").getInt();

		// Outlook collections are indexed from 1, so the loop runs from 1 to Count inclusive.
		for (int i = 1; i <= accountCount; i++)
		{
			Dispatch accountDispatch = accountsDispatch.invokeMethod("Item",
					new Variant[] {ComUtil.createVariant(accountsDispatch, i)}).getDispatch();

			if (accountDispatch != null) outlookAccount.addItem(accountDispatch.invokeGetter("DisplayName").getString());
		}
	}

	/**
	 * Replace the text with the chosen standard letter, merged for the contact when there is one.
	 */
	private void showStandardLetter() throws Exception
	{
		// With nothing selected, getSelectedIndex gives -1, and Math.max turns that into index 0.
		int standardLetterID = standardLetterIDs.elementAt(Math.max(standardLetter.getSelectedIndex(), 0)).intValue();

		// An ID of 0 leaves the message as it is.
		if (standardLetterID == 0) return;

		if (parentType > 0)
			emailMessage.setText(StandardLetterDetails.getStandardLetterText(standardLetterID, parentType, parentID,
					contactID, addressID, Params.frame));
		else
			emailMessage.setText(StandardLetterDetails.getStandardLetterText(standardLetterID));

		emailMessage.setCaretPosition(0);
	}

	private void okayAction() throws Exception
	{
		// At least one of To, CC or BCC must hold non-blank text; otherwise focus returns to To
		// and the send stops.
		if (emailTo.getText().trim().equals("") && emailCC.getText().trim().equals("")
				&& emailBCC.getText().trim().equals(""))
		{
			emailTo.requestFocus();
			throw new Exception("No email address has been entered to send the email to");
		}

		if (emailSubject.getText().trim().equals(""))
		{
			int option = JOptionPane.showConfirmDialog(dialog,
					"No subject has been entered, do you want to enter one before sending the email", "Warning",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			// Yes keeps the dialog open for a subject; No carries on and sends with an empty
			// subject.
			if (option == JOptionPane.YES_OPTION)
			{
				emailSubject.requestFocus();
				return;
			}
		}

		String message = emailMessage.getText();

		// put the message into the body of the signature, as the mailshot does
		if (!useOutlook && (signature != null) && !signature.equals(""))
		{
			// For the signature "<html><BODY x>S</body></html>", "<body" is found whatever its
			// case, the index moves past the next ">", and the message becomes "<html><BODY x>"
			// plus the editor's body text plus "S</body></html>". The typed text therefore sits
			// inside the signature's body, ahead of the signature. Without "<body", the index is 0
			// and the body text goes in front of the whole signature.
			int index = signature.toLowerCase().indexOf("<body");
			index = (index < 0) ? 0 : signature.indexOf(">", index) + 1;
			message = signature.substring(0, index) + emailMessage.getBodyText() + signature.substring(index);
		}

		String standardLetterName = "";
		// Index 0 counts as no letter chosen, so the name stays "".
		if (standardLetter.getSelectedIndex() > 0) standardLetterName = (String) standardLetter.getSelectedItem();

		// The importance index and account name are passed only on the Outlook path. SMTP gets the
		// normal importance constant and a null account.
		SendEmailParameters parameters = new SendEmailParameters(fromName, fromList, emailTo.getText().trim(),
				emailCC.getText().trim(), emailBCC.getText().trim(), emailSubject.getText().trim(), message,
				messageAttachments.getAttachments(), useOutlook ? importanceType.getSelectedIndex() : Params.emailImportanceType_NORMAL,
				standardLetterName, useOutlook, useOutlook ? (String) outlookAccount.getSelectedItem() : null,
				contactID);

		try
		{
			// getMethod finds only public methods, inherited ones included. If the parent has
			// none, NoSuchMethodException reaches the Send handler and is shown, and the dialog
			// stays open.
			Method sendEmailMethod = parent.getClass().getMethod("sendEmail", new Class[] {SendEmailParameters.class});
			sendEmailMethod.invoke(parent, new Object[] {parameters});
		}
		catch (InvocationTargetException ex)
		{
			// An exception thrown inside sendEmail arrives wrapped, and its own message is what
			// the user sees.
			throw new Exception(ex.getCause().getMessage());
		}

		// Reached only when sendEmail returned normally, so a failed send keeps the composed email
		// on screen.
		dialog.dispose();
	}
}
