/*
 * Builds a non-modal Swing dialog that sends one email or prints one letter for each contact
 * picked in an EntityMailshotContacts panel, and runs the sending on a background thread. The
 * constructor loads the lookup tables first, then the dialog: standard letters, allocation
 * suppliers, products and years from the database, plus Outlook accounts when Outlook can be used.
 * Each lookup keeps parallel ID and name vectors whose position 0 is a blank entry with ID 0. Ok
 * saves the editor text in origText, locks the editor, starts EntityMailshotThread and shows a
 * modal progress dialog. The thread fills and sends each contact's text and posts progress to the
 * event queue, then ends through threadCompleted or threadException, which put origText back. The
 * parent object is notified by reflection: dialogClosed when the dialog closes and refreshRows
 * after a run completes.
 */
package com.welrira.axiom;

import com.moyosoft.connector.com.ComUtil;
import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.com.Variant;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Every member other than the two public thread callbacks is private or package-private, and all
 * GUI state sits in fields shared by the builder methods, the listeners and the inner thread.
 */
class EntityMailshot
{

	// the email mode
	public final static byte	mode_EMAIL					= 0;

	// the letter mode
	public final static byte	mode_LETTER					= 1;

	// the parent table information
	private Object				parent;

	// the mode of this contact email/letter form
	private byte				mode;

	// the parent table type
	private byte				parentType					= 0;

	// the details of the contacts and addresses
	private Vector<Vector<Object>>	contactDetails;

	// the dialog window
	private EscapeDialog			dialog;

	// the contacts panel
	private EntityMailshotContacts	contacts;

	// the list of standard letters
	private JComboBox			standardLetter				= new JComboBox();

	// the allocations email selection check box
	private JCheckBox			allocationsEmail1			= new JCheckBox(
																	  " Email 1",
																	  false);

	// the allocations email selection check box
	private JCheckBox			allocationsEmail2			= new JCheckBox(
																	  " Email 2",
																	  false);

	// the suppliers list required when choosing replacement allocations text
	private AutoCompleteComboBox	allocationsSupplier		= new AutoCompleteComboBox(
																	  new Vector<String>());

	// the products list required when choosing replacement allocations text
	private AutoCompleteComboBox	allocationsProductName		= new AutoCompleteComboBox(
																	  new Vector<String>());

	// the allocations years list required when choosing replacement allocations
	// text
	private AutoCompleteComboBox	allocationYear				= new AutoCompleteComboBox(
																	  new Vector<String>());

	// the email subject field
	private TextField			emailSubject				= new TextField(
																	  30);

	// the importance type list
	private JComboBox			importanceType				= new JComboBox(
																	  Params.emailImportanceTypes);

	// the list of outlook accounts to use
	private JComboBox			outlookAccount				= new JComboBox();

	// a panel to show messageAttachments
	private EmailMessageAttachments	messageAttachments			= new EmailMessageAttachments();

	// add an attachment
	private JButton			addAttachment				= new JButton(
																	  Images.addIcon);

	// delete an attachment
	private JButton			deleteAttachment			= new JButton(
																	  Images.deleteIcon);

	// the mail shot text
	private HTMLEditor			entityMailshotText;

	// the okay button
	private JButton			okay;

	// the cancel button
	private JButton			cancel;

	// the table of standard letter IDs
	private Vector<Integer>		standardLetterIDs			= new Vector<Integer>();

	// the table of standard letter names
	private Vector<String>		standardLetterNames		= new Vector<String>();

	// the table of outlook accounts
	private Vector<Dispatch>		outlookAccounts				= new Vector<Dispatch>();

	// the table of outlook account names
	private Vector<String>		outlookAccountNames			= new Vector<String>();

	// the original document text
	private String				origText					= "";

	// the main mailshot thread
	private EntityMailshotThread	entityMailshotThread;

	// the progress dialog window for showing the progress of the mailshot
	private EscapeDialog			progressDialog;

	// the mail shot progress bar
	private JProgressBar		progressBar;

	// the progress label
	private JLabel				progressLabel;
	
	// a flag to use outlook email
	private boolean				useOutlook					= true;
	

	// the table of allocations supplier IDs
	private Vector<Integer>		allocationsSupplierIDs		= new Vector<Integer>();

	// the table of allocations supplier names
	private Vector<String>		allocationsSupplierNames	= new Vector<String>();

	// the table of allocations product IDs
	private Vector<Integer>		allocationsProductIDs		= new Vector<Integer>();

	// the table of allocations product names
	private Vector<String>		allocationsProductNames		= new Vector<String>();

	// the current allocations supplier index
	private int					currentAllocationsSupplierIndex	= 0;

	// the current allocations product index
	private int					currentAllocationsProductNameIndex	= 0;

	/**
	 * The order of steps matters here: contacts are loaded first, then useOutlook is settled, then
	 * the lookups run, and only then is the dialog built. The Outlook account list and the layout
	 * both depend on useOutlook, and createDialog blocks nothing because the dialog is non-modal.
	 */
	EntityMailshot(Object parent, byte mode, byte parentType,
			Vector<Vector<Object>> contactDetails)
	{
		this.parent = parent;
		this.mode = mode;
		this.parentType = parentType;
		this.contactDetails = contactDetails;

		// create the email contacts panel
		contacts = new EntityMailshotContacts(this.mode);
		// The contacts panel gets the full contactDetails rows; the worker thread later receives
		// only the rows the panel reports as selected.
		contacts.find(this.contactDetails);

		// find out if configured to use outlook
		if (Params.useOutlookEmail)
		{
			// Params.outlookApplication is a shared object created at most once and reused by
			// later dialogs and by the worker thread, so a null check comes before creating it.
			try
			{
				// instantiate the Outlook application COM object
				if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();
			}
			catch (Exception outlookEx)
			{
				outlookEx.printStackTrace();
				// If the COM object cannot be created, the dialog falls back to the built-in
				// sender. The importance and account rows are then left out, and the sender
				// address comes from the user's email record.
				useOutlook = false;
			}
		}
		else
			useOutlook = false;

		// Any exception in this block skips the remaining lookups. For example, a failing supplier
		// query leaves the product and year lists unfilled, but the dialog still opens.
		try
		{
			// build the standard letters table
			getStandardLetters();

			// build the allocations tables
			getAllocationsSuppliers();
			// Products and years both read the supplier combo's selection, so they must run after
			// the supplier list has been filled.
			getAllocationsProducts();
			getAllocationYears();

			// find out if able to use outlook
			if ((mode == mode_EMAIL) && useOutlook)
			{
				// build the outlook accounts list
				getOutlookAccounts(Params.outlookApplication.getApplicationDispatch());
			}
		}
		catch (Exception ex)
		{
			// The dialog does not exist yet, so the error is shown against the main frame.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		// create and show the dialog
		createDialog();
	}

	/**
	 * Creates the non-modal dialog, lays out contacts on the left and the mailshot editor in the
	 * centre, and centres the dialog on screen. The clamped size is used only to work out the
	 * position; the packed size of the dialog itself is left unchanged.
	 */
	private void createDialog()
	{
		String dialogTitle = "";

		if (mode == mode_EMAIL) dialogTitle = "Send An Email To The Contacts";
		if (mode == mode_LETTER) dialogTitle = "Send A Letter To The Contacts";

		// create the dialog
		dialog = new EscapeDialog(Params.frame, dialogTitle, false);

		// When the window opens, focus goes to the standard letter list. When it closes, for
		// example after Cancel disposes it, the parent is told through dialogClosed.
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				standardLetter.requestFocus();
			}

			public void windowClosed(WindowEvent e)
			{
				dialogClosed();
			}
		});

		// create the dialog panel
		JPanel dialogPanel = new JPanel();

		dialogPanel.setLayout(new BorderLayout(10, 5));

		dialogPanel.add(contacts, BorderLayout.WEST);
		dialogPanel.add(setupEntityMailshotPanel(), BorderLayout.CENTER);

		dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);

		// pack the dialog
		dialog.pack();

		// get the size of the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// get the size of the window
		Dimension dialogSize = dialog.getSize();

		// ensure the dialog does not exceed the screen height and width
		if (dialogSize.height > screenSize.height)
		{
			// Worked example: on a screen 1080 pixels high, a packed height of 1200 is treated as
			// 540, which places the top edge at (1080 - 540) / 2 = 270.
			dialogSize.height = screenSize.height / 2;
		}

		if (dialogSize.width > screenSize.width)
		{
			dialogSize.width = screenSize.width;
		}

		// position the window in the middle of the screen
		dialog.setLocation((screenSize.width - dialogSize.width) / 2,
				(screenSize.height - dialogSize.height) / 2);
		// Because the dialog is non-modal, this call returns straight away and the constructor
		// finishes.
		dialog.setVisible(true);
	}

	/**
	 * Builds the editor area and the label/field grid. Which rows appear depends on the mode, on
	 * useOutlook, and on whether the parent type is a customer.
	 */
	private JPanel setupEntityMailshotPanel()
	{
		// create the mail shot text panel
		entityMailshotText = new HTMLEditor();

		// Letters get a taller editor (500 rather than 400) because they have no attachment strip
		// above the text.
		if (mode == mode_EMAIL)
		{
			entityMailshotText.setPreferredSize(new Dimension(800, 400));
		}

		if (mode == mode_LETTER)
		{
			entityMailshotText.setPreferredSize(new Dimension(800, 500));
		}

		// set the importance type properties
		if (useOutlook)
		{
			// These properties are set only with Outlook, because the panel that holds the
			// importance and account combos is added to the grid only when useOutlook is true.
			importanceType.setEditable(false);
			importanceType.setPreferredSize(new Dimension(80, 20));
			importanceType.setMaximumSize(new Dimension(80, 20));

			// set the outlook account properties
			outlookAccount.setEditable(false);
			outlookAccount.setBackground(Color.white);
			outlookAccount.setFont(outlookAccount.getFont().deriveFont(Font.PLAIN));
			outlookAccount.setPreferredSize(new Dimension((int) outlookAccount.getPreferredSize().getWidth(), 20));
		}

		// set the standard letters properties
		standardLetter.setEditable(false);
		standardLetter.setBackground(Color.white);
		standardLetter.setFont(standardLetter.getFont()
				.deriveFont(Font.PLAIN));
		standardLetter.setPreferredSize(new Dimension(
				(int) standardLetter.getPreferredSize().getWidth(), 20));

		// Picking a letter maps its name to an ID, sets the allocation tick-boxes from that
		// letter's row, and replaces the editor text with the template. The blank entry maps to ID
		// 0, which clears both ticks.
		standardLetter.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					// The ID is found by the name's position in standardLetterNames. This works
					// because getStandardLetters fills the combo and both vectors in step.
					int standardLetterID = getStandardLetterID((String) standardLetter.getSelectedItem());
					setAllocations(standardLetterID);
					entityMailshotText.setText(StandardLetterDetails.getStandardLetterText(standardLetterID));
					entityMailshotText.setCaretPosition(0);
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// setup the suppliers list
		allocationsSupplier.setEditable(true);
		allocationsSupplier.setBackground(Color.white);
		// Strict mode, applied to all three allocation combos, limits the entry to items in the
		// data list, so the name-to-ID lookups below work on listed names.
		allocationsSupplier.setStrict(true);
		// The action listener and the item listener react to the same change. Whichever runs first
		// records the new index, so the other sees no change and skips the reload, and the product
		// and year queries run once per supplier change.
		allocationsSupplier.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (allocationsSupplier.getSelectedIndex() != currentAllocationsSupplierIndex)
				{
					currentAllocationsSupplierIndex = allocationsSupplier.getSelectedIndex();

					// The current product text is saved before the product list is rebuilt for the
					// new supplier, so it can be selected again if it still appears.
					String currAllocationsProduct = (String) allocationsProductName.getSelectedItem();

					try
					{
						getAllocationsProducts();
						getAllocationYears();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}

					// An empty or missing product is not reselected; the rebuilt list keeps its
					// own selection.
					if ((currAllocationsProduct != null) && !currAllocationsProduct.equals(""))
					{
						allocationsProductName.setSelectedItem(currAllocationsProduct);
					}
				}
			}
		});

		allocationsSupplier.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				// An item change fires DESELECTED for the old item and SELECTED for the new one,
				// and only the SELECTED event is acted on.
				if ((ie.getStateChange() == ItemEvent.SELECTED)
						&& (allocationsSupplier.getSelectedIndex() != currentAllocationsSupplierIndex))
				{
					currentAllocationsSupplierIndex = allocationsSupplier.getSelectedIndex();

					String currAllocationsProduct = (String) allocationsProductName.getSelectedItem();

					try
					{
						getAllocationsProducts();
						getAllocationYears();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}

					if ((currAllocationsProduct != null) && !currAllocationsProduct.equals(""))
					{
						allocationsProductName.setSelectedItem(currAllocationsProduct);
					}
				}
			}
		});

		// setup the allocations products list
		allocationsProductName.setEditable(true);
		allocationsProductName.setBackground(Color.white);
		allocationsProductName.setStrict(true);
		// A product change affects only the year list, so suppliers and products are not reloaded.
		// The saved index stops the action and item listeners from reloading twice.
		allocationsProductName.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (allocationsProductName.getSelectedIndex() != currentAllocationsProductNameIndex)
				{
					currentAllocationsProductNameIndex = allocationsProductName.getSelectedIndex();

					try
					{
						getAllocationYears();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		// Same handling as the action listener above: only SELECTED events on a different index
		// reload the years.
		allocationsProductName.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				if ((ie.getStateChange() == ItemEvent.SELECTED)
						&& (allocationsProductName.getSelectedIndex() != currentAllocationsProductNameIndex))
				{
					currentAllocationsProductNameIndex = allocationsProductName.getSelectedIndex();

					try
					{
						getAllocationYears();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		// setup the allocation years list
		allocationYear.setEditable(true);
		allocationYear.setBackground(Color.white);
		allocationYear.setStrict(true);
		// The year list stays 60 pixels wide because it only holds four-digit years and the blank
		// entry.
		allocationYear.setPreferredSize(new Dimension(60, 20));

		// create the standard letter panel
		JPanel standardLetterPanel = new JPanel();

		standardLetterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		standardLetterPanel.add(standardLetter);

		// create the allocations email panel
		JPanel allocationsEmailPanel = new JPanel();

		allocationsEmailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		allocationsEmailPanel.add(allocationsEmail1);
		allocationsEmailPanel.add(new JLabel("  "));
		allocationsEmailPanel.add(allocationsEmail2);

		// create the allocations supplier panel
		JPanel supplierPanel = new JPanel();

		supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		supplierPanel.add(allocationsSupplier);

		// create the allocations products panel
		JPanel productPanel = new JPanel();

		productPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		productPanel.add(allocationsProductName);

		// create the allocations years panel
		JPanel yearPanel = new JPanel();

		yearPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		yearPanel.add(allocationYear);

		// create the email subject panel
		JPanel emailSubjectPanel = new JPanel();

		emailSubjectPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		emailSubjectPanel.add(emailSubject);

		// create the email importance and outlook account panel
		JPanel emailImportancePanel = new JPanel();

		emailImportancePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		emailImportancePanel.add(importanceType);
		emailImportancePanel.add(new JLabel("    Outlook account: "));
		emailImportancePanel.add(outlookAccount);

		// create the labels panel
		JPanel labelPanel = new JPanel();

		// create the fields panel
		JPanel fieldPanel = new JPanel();

		// if creating an email then add labels & fields
		if (mode == mode_EMAIL)
		{
			// The row count must match the labels and fields added below. With Outlook and a
			// customer parent there are 7 rows: letter, allocations email, supplier, product,
			// year, subject and importance. Without Outlook there are 6. A non-customer parent has
			// 3 rows, or 2 without Outlook.
			if (useOutlook)
			{
				if (parentType == Params.entity_CUSTOMER)
					labelPanel.setLayout(new GridLayout(7, 0, 0, 8));
				else
					labelPanel.setLayout(new GridLayout(3, 0, 0, 7));
			}
			else
			{
				if (parentType == Params.entity_CUSTOMER)
					labelPanel.setLayout(new GridLayout(6, 0, 0, 8));
				else
					labelPanel.setLayout(new GridLayout(2, 0, 0, 7));
			}

			// Labels are added in the same order as the field panels below, so each grid row pairs
			// a label with its field.
			labelPanel.add(new JLabel("Standard letter: "));
			if (parentType == Params.entity_CUSTOMER) labelPanel.add(new JLabel("Allocations email: "));
			if (parentType == Params.entity_CUSTOMER) labelPanel.add(new JLabel("Supplier: "));
			if (parentType == Params.entity_CUSTOMER) labelPanel.add(new JLabel("Product: "));
			if (parentType == Params.entity_CUSTOMER) labelPanel.add(new JLabel("Year: "));
			labelPanel.add(new JLabel("Email subject: "));
			if (useOutlook) labelPanel.add(new JLabel("Email importance: "));

			if (useOutlook)
			{
				if (parentType == Params.entity_CUSTOMER)
					fieldPanel.setLayout(new GridLayout(7, 0, 0, 0));
				else
					fieldPanel.setLayout(new GridLayout(3, 0, 0, 3));
			}
			else
			{
				if (parentType == Params.entity_CUSTOMER)
					fieldPanel.setLayout(new GridLayout(6, 0, 0, 0));
				else
					fieldPanel.setLayout(new GridLayout(2, 0, 0, 3));
			}
			// Allocation rows appear only for customer parents. For other parents the tick-boxes
			// stay unticked unless a chosen standard letter sets them.
			fieldPanel.add(standardLetterPanel);
			if (parentType == Params.entity_CUSTOMER) fieldPanel.add(allocationsEmailPanel);
			if (parentType == Params.entity_CUSTOMER) fieldPanel.add(supplierPanel);
			if (parentType == Params.entity_CUSTOMER) fieldPanel.add(productPanel);
			if (parentType == Params.entity_CUSTOMER) fieldPanel.add(yearPanel);
			fieldPanel.add(emailSubjectPanel);
			if (useOutlook) fieldPanel.add(emailImportancePanel);
		}

		// if creating a letter then add labels & fields
		if (mode == mode_LETTER)
		{
			// Letters show only the standard letter row, so the subject, importance and attachment
			// controls are never filled in letter mode.
			labelPanel.setLayout(new GridLayout(1, 0, 0, 7));
			labelPanel.add(new JLabel("Standard letter: "));

			fieldPanel.setLayout(new GridLayout(1, 0, 0, 3));
			fieldPanel.add(standardLetterPanel);
		}

		// create the detail (labels + field) panel
		JPanel detailPanel = new JPanel();

		detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		detailPanel.add(labelPanel);
		detailPanel.add(fieldPanel);

		// create the top panel
		JPanel topPanel = new JPanel();

		topPanel.setLayout(new BorderLayout(0, 10));

		topPanel.add(detailPanel, BorderLayout.WEST);
		// Only email mode gets the attachment strip; in letter mode okayAction leaves the
		// attachment list null.
		if (mode == mode_EMAIL) topPanel.add(setupEmailAttachmentPanel(), BorderLayout.SOUTH);
		topPanel.add(setupControlPanel(), BorderLayout.EAST);

		// create the mail shot panel
		JPanel entityMailshotPanel = new JPanel();

		entityMailshotPanel.setLayout(new BorderLayout());

		entityMailshotPanel.add(topPanel, BorderLayout.NORTH);
		entityMailshotPanel.add(entityMailshotText, BorderLayout.CENTER);

		return entityMailshotPanel;
	}

	/**
	 * Builds the add and delete buttons to the left of the EmailMessageAttachments viewer, which
	 * holds the files that okayAction later reads with getAttachments.
	 */
	private JPanel setupEmailAttachmentPanel()
	{
		// setup the add attachment button
		addAttachment.setPreferredSize(new Dimension(22, 22));
		addAttachment.setToolTipText("Add attachment(s)");

		addAttachment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Only a non-empty selection of files is passed to the viewer.
				File[] files = Params.chooseFiles(dialog, "", FileDialog.LOAD);

				// add the file/attachment to the email attachments viewer
				if (files.length > 0) messageAttachments.addAttachments(files);
			}
		});

		// setup the delete attachment button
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
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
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

		return attachmentPanel;
	}


	/**
	 * Builds the Ok and Cancel buttons, stacked in a two-row grid at the top right of the form.
	 */
	private JPanel setupControlPanel()
	{
		// create the okay button
		okay = new JButton("Ok");

		okay.setPreferredSize(new Dimension(80, 25));
		okay.setMaximumSize(new Dimension(80, 25));

		okay.setMnemonic('O');

		// The wait cursor stays on while okayAction runs. okayAction ends by showing the modal
		// progress dialog, which blocks, so the cursor returns to normal only after that dialog
		// has been closed.
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					okay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// Validation messages from okayAction arrive here as exceptions, and the catch
					// resets the cursor before showing them.
					okayAction();

					okay.setCursor(Cursor.getDefaultCursor());
					dialog.setCursor(Cursor.getDefaultCursor());
				}
				catch (Exception ex)
				{
					okay.setCursor(Cursor.getDefaultCursor());
					dialog.setCursor(Cursor.getDefaultCursor());

					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// create the cancel button
		cancel = new JButton("Cancel");

		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.setMaximumSize(new Dimension(80, 25));

		cancel.setMnemonic('C');

		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Disposing the dialog fires windowClosed, which notifies the parent.
				dialog.dispose();
			}
		});

		// create a button panel
		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));

		buttonPanel.add(okay);
		buttonPanel.add(cancel);

		buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

		// create the control panel
		JPanel controlPanel = new JPanel();

		controlPanel.setLayout(new BorderLayout());

		controlPanel.add(buttonPanel, BorderLayout.NORTH);

		return controlPanel;
	}

	/**
	 * Looks up the ID's position in standardLetterIDs and reads the name at the same position in
	 * standardLetterNames, so it relies on both vectors being kept in step.
	 */
	private String getStandardLetterName(Integer standardLetterID)
	{
		String standardLetterName = null;

		int i = standardLetterIDs.indexOf(standardLetterID);

		standardLetterName = standardLetterNames.elementAt(i);

		return standardLetterName;
	}

	/**
	 * Maps a name to the ID at the same position, and the Integer is unboxed on return. For
	 * example, names ["", "Welcome", "Renewal"] with IDs [0, 12, 7] give "Renewal" at position 2,
	 * which is ID 7, while the blank entry gives 0.
	 */
	private int getStandardLetterID(String standardLetterName)
	{
		Integer standardLetterID = null;

		int i = standardLetterNames.indexOf(standardLetterName);

		if (i >= 0)
		{
			standardLetterID = standardLetterIDs.elementAt(i);
		}

		return standardLetterID;
	}

	/**
	 * Reloads the letter combo and its two parallel vectors from tblStandardLetter, sorted by
	 * Name.
	 */
	private void getStandardLetters() throws Exception
	{
		standardLetter.removeAllItems();
		standardLetterIDs.removeAllElements();
		standardLetterNames.removeAllElements();

		// The blank entry at position 0, with ID 0, means "no standard letter". okayAction and the
		// worker thread treat ID 0 as sending the editor text unchanged.
		standardLetter.addItem("");
		standardLetterIDs.addElement(new Integer(0));
		standardLetterNames.addElement("");

		//--------------------------
		// Get standard letters list
		//--------------------------

		String query = " select ID,\t Name" +
					   " from\t tblStandardLetter" +
					   " order by Name";

		try
		{
			// execute the query
			ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement", query);

			while (resultSet.next())
			{
				int standardLetterID = resultSet.getInt(1);
				String standardLetterName = resultSet.getString(2);

				// Names are trimmed so that combo items match the names stored in the vectors. A
				// null name is kept as a null entry, which keeps the positions aligned.
				if (standardLetterName != null)
					standardLetterName = standardLetterName.trim();

				standardLetter.addItem(standardLetterName);
				standardLetterIDs.addElement(new Integer(standardLetterID));
				standardLetterNames.addElement(standardLetterName);
			}

			// close the result set
			resultSet.close();
		}
		catch (SQLException ex)
		{
			// SQL failures are rethrown with the message, the SQL state and the vendor error code
			// joined into one text for the error dialogs. The same pattern is used in every query
			// method here.
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
	}

	/**
	 * Returns the name at the position of the given ID, or null when the ID is not listed.
	 */
	private String getAllocationsSupplierName(int allocationsSupplierID)
	{
		String allocationsSupplierName = null;

		int i = allocationsSupplierIDs.indexOf(new Integer(allocationsSupplierID));

		if (i >= 0)
		{
			allocationsSupplierName = allocationsSupplierNames.elementAt(i);
		}

		return allocationsSupplierName;
	}

	/**
	 * Returns 0 both for the blank entry and for a name not in the list, null included, so callers
	 * can treat 0 as "no supplier".
	 */
	private int getAllocationsSupplierID(String allocationsSupplierName)
	{
		// start the id at 0
		Integer allocationsSupplierID = new Integer(0);

		int i = allocationsSupplierNames.indexOf(allocationsSupplierName);

		if (i >= 0)
		{
			allocationsSupplierID = allocationsSupplierIDs.elementAt(i);
		}

		return allocationsSupplierID.intValue();
	}

	/**
	 * Lists suppliers whose SupplierType is 1 and that own at least one product with
	 * HasAllocations = 'T'. The names go into the strict combo behind a blank first entry.
	 */
	private void getAllocationsSuppliers() throws Exception
	{
		allocationsSupplierIDs.removeAllElements();
		allocationsSupplierNames.removeAllElements();

		allocationsSupplierIDs.addElement(new Integer(0));
		allocationsSupplierNames.addElement("");

		String query =
			" select ID,"
				+ "\t Name"
				+ " from\t tblSupplier"
				+ " where  SupplierType = 1"
				+ " and    ID in (select SupplierID from tblProduct where HasAllocations = 'T')"
				+ " order by Name";

		try
		{
			// execute the query
			ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement", query);

			while (resultSet.next())
			{
				int allocationsSupplierID = resultSet.getInt(1);
				String allocationsSupplierName = resultSet.getString(2);

				if (allocationsSupplierName != null)
					allocationsSupplierName = allocationsSupplierName.trim();

				allocationsSupplierIDs.addElement(new Integer(
						allocationsSupplierID));
				allocationsSupplierNames.addElement(allocationsSupplierName);
			}

			// close the result set
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}

		// The selected text is saved before the data list is swapped and then set again, so a
		// refresh keeps the user's choice when that name is still listed.
		String currValue = (String) allocationsSupplier.getSelectedItem();
		allocationsSupplier.setDataList(allocationsSupplierNames);
		if (currValue != null) allocationsSupplier.setSelectedItem(currValue);
		allocationsSupplier.setPreferredSize(new Dimension(500, 20));
	}

	/**
	 * Returns the name at the position of the given product ID, or null when the ID is not listed.
	 */
	private String getAllocationsProductName(int allocationsProductID)
	{
		String allocationsProductName = null;

		int i = allocationsProductIDs.indexOf(new Integer(allocationsProductID));

		if (i >= 0)
		{
			allocationsProductName = allocationsProductNames.elementAt(i);
		}

		return allocationsProductName;
	}

	/**
	 * Returns 0 for the blank entry or for a name that is not listed; the worker passes this
	 * straight to the allocations text lookup.
	 */
	private int getAllocationsProductID(String allocationsProductName)
	{
		// start the id at 0
		Integer allocationsProductID = new Integer(0);

		int i = allocationsProductNames.indexOf(allocationsProductName);

		if (i >= 0)
		{
			allocationsProductID = allocationsProductIDs.elementAt(i);
		}

		return allocationsProductID.intValue();
	}

	/**
	 * Lists products flagged for allocations, narrowed to the chosen supplier when a non-blank
	 * supplier is selected, that is when the index is above 0.
	 */
	private void getAllocationsProducts() throws Exception
	{
		allocationsProductIDs.removeAllElements();
		allocationsProductNames.removeAllElements();

		allocationsProductIDs.addElement(new Integer(0));
		allocationsProductNames.addElement("");

		String query = " select ID,"
				+ "\t ProductName"
				+ " from\t tblProduct"
				+ " where  HasAllocations = 'T'";

		// filter the products by the selected supplier if required
		if (allocationsSupplier.getSelectedIndex() > 0)
		{
			// For a supplier whose ID is 42, the query becomes "... where HasAllocations = 'T' and
			// SupplierID = 42 order by ProductName".
			query += " and    SupplierID = "
					+ getAllocationsSupplierID((String) allocationsSupplier.getSelectedItem());
		}

		query += " order by ProductName";

		try
		{
			// execute the query
			ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement", query);

			while (resultSet.next())
			{
				int allocationsProductID = resultSet.getInt(1);
				String allocationsProductName = resultSet.getString(2);

				if (allocationsProductName != null)
					allocationsProductName = allocationsProductName.trim();

				allocationsProductIDs.addElement(new Integer(
						allocationsProductID));
				allocationsProductNames.addElement(allocationsProductName);
			}

			// close the result set
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}

		// As with suppliers, the previous product text is restored after the list is replaced, if
		// it is not null.
		String currValue = (String) allocationsProductName.getSelectedItem();
		allocationsProductName.setDataList(allocationsProductNames);
		if (currValue != null) allocationsProductName.setSelectedItem(currValue);
		allocationsProductName.setPreferredSize(new Dimension(700, 20));
	}

	/**
	 * Builds the list of distinct allocation years from tblProductAllocation, filtered by the
	 * chosen supplier and/or product, with a blank first entry.
	 */
	private void getAllocationYears() throws Exception
	{
		// add a blank entry
		Vector<String> years = new Vector<String>();
		years.addElement("");

		// The date field is used only to turn each SQL date into a Calendar so the year can be
		// read.
		LightDateField allocationDate = new LightDateField();
		allocationDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
				Params.dateDBFormat);
		
		String whereClause = null;

		// filter by the selected supplier if required
		if (allocationsSupplier.getSelectedIndex() > 0)
		{
			// whereClause starts as null, so the first filter opens with "where" and a second one
			// adds "and".
			if (whereClause == null)
				whereClause = " where  ProductID in (select ID from tblProduct where SupplierID = "
						+ getAllocationsSupplierID((String) allocationsSupplier.getSelectedItem())
						+ ")";
			else
				whereClause += " and    ProductID in (select ID from tblProduct where SupplierID = "
						+ getAllocationsSupplierID((String) allocationsSupplier.getSelectedItem())
						+ ")";
		}

		// filter by the selected product if required
		if (allocationsProductName.getSelectedIndex() > 0)
		{
			// With supplier 42 and product 9 both chosen, the clause becomes " where ProductID in
			// (select ID from tblProduct where SupplierID = 42) and ProductID = 9".
			if (whereClause == null)
				whereClause = " where  ProductID = "
						+ getAllocationsProductID((String) allocationsProductName.getSelectedItem());
			else
				whereClause += " and    ProductID = "
						+ getAllocationsProductID((String) allocationsProductName.getSelectedItem());
		}

		// list all product allocations
		String query = " select AllocationDate" +
					   " from   tblProductAllocation";

		if (whereClause != null) query += whereClause;

		// Sorting by date means years are found in ascending order, so the list comes out sorted
		// without a separate sort.
		query += " order by AllocationDate, ProductID";

		try
		{
			// execute the query
			ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement", query);

			while (resultSet.next())
			{
				allocationDate.setDate(resultSet.getDate(1));

				int year = allocationDate.getDate().get(Calendar.YEAR);
				// Duplicates are skipped by a string match, so three allocation rows that fall in
				// two different years give the blank entry plus those two years.
				if (years.indexOf(year + "") < 0) years.addElement(year + "");
			}

			// close the result set
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
		
		// The selection is not saved and restored around this call, unlike the supplier and
		// product lists.
		allocationYear.setDataList(years);
	}

	/**
	 * Reads the Outlook accounts through COM (Session, then Accounts, then Count, then Item) into
	 * the combo and the parallel Dispatch and name vectors.
	 */
	private void getOutlookAccounts(Dispatch application)
	{
		outlookAccount.removeAllItems();
		outlookAccounts.removeAllElements();
		outlookAccountNames.removeAllElements();

		// Position 0 is a blank entry with a null Dispatch, so the account positions start at 1,
		// just as the COM collection does.
		outlookAccount.addItem("");
		outlookAccounts.addElement(null);
		outlookAccountNames.addElement("");

		// get the namespace object from the application
		Dispatch namespaceDispatch = application.invokeGetter("Session").getDispatch();

		// If there is no session or no accounts collection, the method returns with only the blank
		// entry in place.
		if (namespaceDispatch == null) return;

		// get the accounts collection object
		Dispatch accountsDispatch = namespaceDispatch.invokeGetter("Accounts").getDispatch();

		if (accountsDispatch == null) return;

		// get the count of accounts in the collection
		int accountCount = accountsDispatch.invokeGetter("Count").getInt();

		// loop through the collection and add the account to the list
		for (int i = 1; i <= accountCount; i++)
		{
			// retrieve the account using the collection items property
			Dispatch accountDispatch = accountsDispatch.invokeMethod("Item",
					new Variant[]
					{ComUtil.createVariant(accountsDispatch, i)}).getDispatch();

			// Outlook collections are indexed from 1 to Count inclusive, which is why the loop
			// starts at 1. Accounts that return no Dispatch are left out.
			if (accountDispatch != null)
			{
				String displayName = accountDispatch.invokeGetter("DisplayName").getString();
				@SuppressWarnings("unused")
				String smtpAddress = accountDispatch.invokeGetter("SmtpAddress").getString();
				@SuppressWarnings("unused")
				String userName = accountDispatch.invokeGetter("UserName").getString();

				// The combo shows display names, and the worker passes the selected display name
				// to SendEmail.sendOutlookMsg.
				outlookAccount.addItem(displayName);
				outlookAccounts.addElement(accountDispatch);
				outlookAccountNames.addElement(displayName);
			}
		}
	}

	/**
	 * Sets both allocation tick-boxes from the chosen letter's AllocationsEmail1 and
	 * AllocationsEmail2 columns.
	 */
	private void setAllocations(int standardLetterID) throws Exception
	{
		// ID 0 is the blank letter, so both boxes are cleared first. The query still runs and only
		// changes them again if it returns a row.
		if (standardLetterID == 0)
		{
			// set the default allocations email values
			allocationsEmail1.setSelected(false);
			allocationsEmail2.setSelected(false);
		}

		String query =
			" select AllocationsEmail1,"
				+ "        AllocationsEmail2"
				+ " from\t tblStandardLetter"
				+ " where  ID = "
				+ standardLetterID;

		try
		{
			// execute the query
			ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement", query);

			while (resultSet.next())
			{
				String allocationsEmail1Str = resultSet.getString(1);
				String allocationsEmail2Str = resultSet.getString(2);

				// Only the exact value "T" ticks a box; null or any other text clears it.
				if ((allocationsEmail1Str != null) && allocationsEmail1Str.equals("T"))
					allocationsEmail1.setSelected(true);
				else
					allocationsEmail1.setSelected(false);

				if ((allocationsEmail2Str != null) && allocationsEmail2Str.equals("T"))
					allocationsEmail2.setSelected(true);
				else
					allocationsEmail2.setSelected(false);
			}

			// close the result set
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
	}

	/**
	 * Calls a public no-argument dialogClosed on the parent's runtime class by reflection, so any
	 * parent type works without a shared interface.
	 */
	private void dialogClosed()
	{
		try
		{
			Class[] parameterTypes = null;

			Object[] arguments = null;

			// Class.getMethod treats a null parameter-type array as empty, so this finds the
			// no-argument method, including an inherited public one.
			Method dialogClosedMethod = parent.getClass().getMethod(
					"dialogClosed", parameterTypes);

			dialogClosedMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			// Lookup and call failures are only printed, so a parent without this method still
			// lets the dialog close normally.
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective pattern as dialogClosed, calling the parent's public no-argument refreshRows
	 * after a completed run.
	 */
	private void refreshRows()
	{
		try
		{
			Class[] parameterTypes = null;

			Object[] arguments = null;

			Method refreshRowsMethod = parent.getClass().getMethod(
					"refreshRows", parameterTypes);

			refreshRowsMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Checks the input, captures the send settings, locks the form, then starts the worker and
	 * shows the modal progress dialog. Any thrown message is shown by the Ok listener.
	 */
	private void okayAction() throws Exception
	{
		// The two allocation emails are exclusive, because the worker marks either Email1Sent or
		// Email2Sent for each run.
		if (allocationsEmail1.isSelected() && allocationsEmail2.isSelected())
		{
			allocationsEmail1.requestFocus();
			throw new Exception(
					"Only one allocation email tick-box can be ticked");
		}

		Vector<Vector<Object>> selectedContactDetails = contacts.getContacts();

		// With no contacts selected, nothing happens and no message is shown. This also makes sure
		// the worker's numberOfRecords is at least 1.
		if (selectedContactDetails.isEmpty()) return;

		// get the standard letter ID and name
		int standardLetterID = 0;
		String standardLetterName = "";

		// Index 0 is the blank entry, so the ID and name stay 0 and "" unless a real letter is
		// chosen.
		if (standardLetter.getSelectedIndex() > 0)
		{
			standardLetterID = getStandardLetterID((String) standardLetter.getSelectedItem());
			standardLetterName = (String) standardLetter.getSelectedItem();
		}

		Vector<File> emailAttachments = null;

		if (mode == mode_EMAIL)
		{
			// if no email subject then check
			if (emailSubject.getText().equals(""))
			{
				// An empty subject asks for confirmation. Yes returns to the subject field without
				// sending, and No carries on with an empty subject.
				int option = JOptionPane.showConfirmDialog(
						dialog,
						"No subject has been entered, " +
						"do you want to enter one before sending the email", "Warning",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				if (option == JOptionPane.YES_OPTION)
				{
					emailSubject.requestFocus();
					return;
				}
			}

			// get all of the selected email attachments
			emailAttachments = messageAttachments.getAttachments();
		}

		// The worker uses origText as the message when no letter is chosen, and threadCompleted
		// and threadException restore it, because the worker overwrites the editor for each
		// contact.
		origText = entityMailshotText.getText();

		// disable the HTML editor and the okay button
		entityMailshotText.setEditable(false);
		// Read-only text and a disabled Ok stop a second run from starting until one of the thread
		// callbacks enables them again.
		okay.setEnabled(false);

		// start a new entity mailshot thread
		entityMailshotThread = new EntityMailshotThread(
				selectedContactDetails, standardLetterID, standardLetterName, emailAttachments);
		// The thread is started before the progress dialog is shown because the modal setVisible
		// blocks this call. Its callbacks are queued on the event thread and run while that dialog
		// is handling events.
		entityMailshotThread.start();

		// create and show the progress dialog
		createProgressDialog();
	}

	/**
	 * Builds the modal progress dialog with a 0-100 bar, a count label and a Cancel button.
	 * Closing the dialog in any way asks the worker to stop.
	 */
	private void createProgressDialog()
	{
		// create the dialog
		progressDialog = new EscapeDialog(Params.frame, Params.applicationTitle
				+ " - Send Mailshot", true);

		// Both closing and closed call cancel, which only clears a flag, so calling it more than
		// once does no harm.
		progressDialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
			}

			public void windowClosing(WindowEvent e)
			{
				if (entityMailshotThread != null) entityMailshotThread.cancel();
			}

			public void windowClosed(WindowEvent e)
			{
				if (entityMailshotThread != null) entityMailshotThread.cancel();
			}
		});

		// create the cancel button
		JButton cancel = new JButton("Cancel");

		cancel.setPreferredSize(new Dimension(75, 25));
		cancel.setToolTipText("Cancel the mailshot");

		cancel.setMnemonic('C');

		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel only clears the flag. The dialog stays open until the worker finishes its
				// current contact and threadCompleted disposes it.
				entityMailshotThread.cancel();
			}
		});

		// create the progress bar
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		// The bar shows a percentage string that the worker sets through setString.
		progressBar.setPreferredSize(new Dimension(422, 25));
		progressBar.setStringPainted(true);

		// create the progress completed label
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		// create the progress panel
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		progressPanel.add(progressBar);
		progressPanel.add(new JLabel("  "));
		progressPanel.add(cancel);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		labelPanel.add(progressLabel);

		// create the mailshot panel
		JPanel entityMailshotPanel = new JPanel();

		entityMailshotPanel.setLayout(new BorderLayout());

		entityMailshotPanel.add(progressPanel, BorderLayout.NORTH);
		entityMailshotPanel.add(labelPanel, BorderLayout.SOUTH);

		entityMailshotPanel.setBorder(new EmptyBorder(0, 0, 5, 0));

		progressDialog.getContentPane().setLayout(
				new FlowLayout(FlowLayout.CENTER, 0, 0));
		progressDialog.getContentPane().add(entityMailshotPanel);

		// pack the dialog
		progressDialog.pack();

		// get the size of the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// get the size of the window
		Dimension dialogSize = progressDialog.getSize();

		// ensure the dialog does not exceed the screen height and width
		if (dialogSize.height > screenSize.height)
		{
			dialogSize.height = screenSize.height / 2;
		}
		if (dialogSize.width > screenSize.width)
		{
			dialogSize.width = screenSize.width;
		}

		// position the window in the middle of the screen
		progressDialog.setLocation(
				(screenSize.width - dialogSize.width) / 2,
				(screenSize.height - dialogSize.height) / 2);
		// Modal: this call does not return until threadCompleted or threadException disposes the
		// dialog.
		progressDialog.setVisible(true);
	}

	/**
	 * Runs on the event thread, posted by the worker. It closes the progress dialog and unlocks
	 * the form with origText restored, but does not call refreshRows.
	 */
	public void threadException(final String exceptionMessage)
	{
		// Disposing the dialog lets the blocked setVisible in createProgressDialog return, and so
		// the Ok listener as well.
		progressDialog.dispose();

		// re-enable the HTML editor and the okay button
		entityMailshotText.setText(origText);
		// The caret is moved back to the top so the restored text is shown from its start.
		entityMailshotText.setCaretPosition(0);
		entityMailshotText.setEditable(true);
		okay.setEnabled(true);

		// show an error message
		EventQueue.invokeLater(new Runnable()
		{
			// The error is shown from a later event, after this handler has returned.
			public void run()
			{
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Runs on the event thread through invokeAndWait, so the worker waits until this handler has
	 * finished. It reports the outcome and always asks the parent to refresh its rows.
	 */
	public void threadCompleted()
	{
		// The flag is read before the dispose below, because the progress dialog's close handlers
		// call cancel, which clears keepRunning and would make every run look cancelled.
		boolean cancelled = !entityMailshotThread.keepRunning;

		// A completed run and a cancelled run both restore origText and enable Ok again, just as
		// the exception path does.
		progressDialog.dispose();

		// re-enable the HTML editor and the okay button
		entityMailshotText.setText(origText);
		entityMailshotText.setCaretPosition(0);
		entityMailshotText.setEditable(true);
		okay.setEnabled(true);

		// show a confirmation message
		if (cancelled)
			JOptionPane.showMessageDialog(dialog,
					"The mailshot was cancelled",
					"Mailshot Cancelled", JOptionPane.INFORMATION_MESSAGE);
		else if (mode == mode_EMAIL)
			JOptionPane.showMessageDialog(dialog,
					"The emails have been sent",
					"Emails Sent", JOptionPane.INFORMATION_MESSAGE);

		else if (mode == mode_LETTER)
			JOptionPane.showMessageDialog(dialog,
					"The letters have been sent to the printer",
					"Letters Sent", JOptionPane.INFORMATION_MESSAGE);

		// refresh the rows
		refreshRows();
	}


	/*****************************************************************************/
	/*                           EntityMailshotThread Object                        */
	/*****************************************************************************/

	class EntityMailshotThread extends Thread
	{
		/**
		 * The worker thread's fields hold the contact rows, letter choice and attachments captured
		 * when Ok was pressed. Other settings, such as subject, ticks, supplier, product, year,
		 * importance and account, are read from the dialog's controls at each contact.
		 */
		private Vector<Vector<Object>> selectedContactDetails;
		private int standardLetterID;
		private String standardLetterName;
		private Vector<File> emailAttachments;

		/**
		 * Volatile because cancel writes the flag on the event thread while the worker reads it
		 * after each contact.
		 */
		private volatile boolean keepRunning = true;
		/**
		 * Passed as the nanosecond argument of Thread.sleep, so the pause between contacts is one
		 * nanosecond with zero milliseconds.
		 */
		private int sleepTime = 1;
		/**
		 * Fixed at construction as the number of selected rows, and used as the denominator of the
		 * progress percentage.
		 */
		private long numberOfRecords = 0;
		/**
		 * Counts only contacts that were processed. Contacts skipped with continue are not
		 * counted, so the final count can be below numberOfRecords.
		 */
		private long recordCount = 0;

		/**
		 * The selection comes from okayAction, which has already returned if it was empty, so
		 * numberOfRecords is at least 1.
		 */
		EntityMailshotThread(Vector<Vector<Object>> selectedContactDetails,
				int standardLetterID, String standardLetterName, Vector<File> emailAttachments)
		{
			this.selectedContactDetails = selectedContactDetails;
			this.standardLetterID = standardLetterID;
			this.standardLetterName = standardLetterName;
			this.emailAttachments = emailAttachments;

			// get the number of contacts "selected"
			numberOfRecords = this.selectedContactDetails.size();
		}

		/**
		 * On success, threadCompleted runs on the event thread and the worker waits for it. On any
		 * exception, only the message is passed to threadException through invokeLater.
		 */
		public void run()
		{
			try
			{
				// send the entity mailshot
				sendEntityMailshot();

				// indicate the mail shot has completed
				EventQueue.invokeAndWait(new Runnable()
				{
					public void run()
					{
						// Calls the outer instance's method, which resets the form and disposes
						// the progress dialog.
						threadCompleted();
					}
				});
			}
			catch (Exception ex)
			{
				// The message is copied into a final local so the queued runnable can use it.
				final String message = ex.getMessage();
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						threadException(message);
					}
				});
			}
		}

		/**
		 * Only sets the flag. The loop checks it after each processed contact, so the current
		 * contact always finishes first.
		 */
		public void cancel()
		{
			keepRunning = false;
		}

		/**
		 * Works out the sender, then sends or prints one message for each selected row, updating
		 * the progress after each one that was processed.
		 */
		private void sendEntityMailshot() throws Exception
		{
			// get the sender's email address
			String emailFrom = "";
			// The signature is read only in the non-Outlook path; with Outlook it stays null and
			// no signature is merged here.
			String mailSignature = null;
			HTMLEditor messageViewer = new HTMLEditor();
			
			// With Outlook, the sender recorded in history is the current Outlook user's name. Any
			// failure is ignored and leaves the sender as "".
			if (useOutlook)
			{
				try
				{
					// instantiate the Outlook application COM object
					if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();
	
					// retrieve the current users name
					emailFrom = Params.outlookApplication.getCurrentUser().getName();
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
			else
			{
				// Without Outlook, the sender address and HTML signature come from the current
				// user's tblUserEmail row, and only the first row is used.
				String query =
					" select SMTPEmailAddress," +
					"        SMTPEmailSignature" +
					" from   tblUserEmail" +
					" where  UserID = '" + Params.userID + "'";

				try
				{
					// execute the query
					ResultSet resultSet = DatabaseManager.executeQuery(
							"db_statement", query);

					// With no row, emailFrom stays "" and no signature is added.
					if (resultSet.next())
					{
						emailFrom = resultSet.getString(1);
						mailSignature = resultSet.getString(2);
						if (emailFrom != null) emailFrom = emailFrom.trim();
						if (mailSignature != null) mailSignature = mailSignature.trim();
					}

					// close the result set
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
							+ "] Database error code:" + ex.getErrorCode()));
				}
			}

			try
			{
				// Each row holds the parent, address and contact IDs as Long at positions 0 to 2
				// and the recipient address as a String at position 4.
				for (int i = 0; i < selectedContactDetails.size(); i++)
				{
					Vector<Object> selectedContactDetail = selectedContactDetails.elementAt(i);

					// get the parent, address and contact ids and send to email address
					long parentID = ((Long) selectedContactDetail.elementAt(0)).longValue();
					// The address ID is passed on to the standard letter text lookups together
					// with the parent and contact IDs.
					long addressID = ((Long) selectedContactDetail.elementAt(1)).longValue();
					long contactID = ((Long) selectedContactDetail.elementAt(2)).longValue();
					// In letter mode the address is read but not used; only email mode sends to
					// it.
					String emailTo = (String) selectedContactDetail.elementAt(4);

					String entityMailshotTxt = "";
					String productAllocationIDs = "";

					// if sending a general email/letter or an allocations
					// email/letter then get the text for the standard letter
					if (standardLetterID == 0)
					{
						// With no standard letter, every contact gets the same text: the editor
						// content captured when Ok was pressed.
						entityMailshotTxt = origText;
					}
					else if ((mode == mode_EMAIL) &&
							 (allocationsEmail1.isSelected() ||
							  allocationsEmail2.isSelected()))
					{
						// Allocation emails get text built for each contact from the chosen
						// supplier, product and year (the blank entries give ID 0) and the ticked
						// email. The call returns the text at position 0 and the matching product
						// allocation IDs at position 1.
						Vector<String> retVal = StandardLetterDetails.getStandardLetterText(
								standardLetterID, parentType, parentID, contactID, addressID,
								getAllocationsSupplierID((String) allocationsSupplier.getSelectedItem()),
								getAllocationsProductID((String) allocationsProductName.getSelectedItem()),
								(String) allocationYear.getSelectedItem(),
								allocationsEmail1.isSelected(),
								allocationsEmail2.isSelected(),
								Params.frame);

						// The IDs string is placed as-is inside an SQL in (...) list when the sent
						// flag is set below.
						entityMailshotTxt = retVal.elementAt(0);
						productAllocationIDs = retVal.elementAt(1);

						// do not send allocations email if not necessary
						if ((productAllocationIDs == null) ||
							productAllocationIDs.equals("")) continue;
					}
					else
					{
						// Plain standard letters are filled for each contact from the parent,
						// contact and address IDs.
						entityMailshotTxt = StandardLetterDetails.getStandardLetterText(
								standardLetterID, parentType, parentID, contactID, addressID,
								Params.frame);
					}

					if (mode == mode_EMAIL)
					{
						// set the email message text
						if (!useOutlook && 
							(mailSignature != null) &&
							!mailSignature.equals(""))
						{
							// add the signature
							int index = 0;
							// The signature is used as the outer HTML document and the message
							// body is put just after its opening body tag, so the message text
							// comes before the signature text.
							String currBody = mailSignature;
							// Only the exact lowercase or uppercase tag is searched for. If
							// neither is found, the position stays -1 and the search for '>'
							// starts at the beginning.
							int ind = currBody.indexOf("<body");
							if (ind < 0)
							{
								ind = currBody.indexOf("<BODY");
								index = ind;
							}
							else
								index = ind;
								
							index = currBody.indexOf(">", index);
							// indexOf returns at least -1, so after the increment the position is
							// at least 0. Example: for "<html><body>Regards</body></html>", the
							// tag is found at 6 and '>' at 11, so the message goes in at position
							// 12, after "<html><body>".
							if (++index >= 0)
							{
								messageViewer.setText(entityMailshotTxt);
								// The message is loaded into a scratch editor so that only its
								// body content, and not its own html wrapper, is placed into the
								// signature document.
								entityMailshotTxt = currBody.substring(0, index) +
													messageViewer.getBodyText() +
													currBody.substring(index);
							}
						}
							
						// The visible editor shows each contact's message as it is sent, which is
						// why origText has to be restored at the end.
						entityMailshotText.setText(entityMailshotTxt);
						entityMailshotText.setCaretPosition(0);
												
						// With Outlook, the overload that takes attachments is chosen only for a
						// non-empty list. The importance position and the selected account's
						// display name are passed through to SendEmail.sendOutlookMsg.
						if (useOutlook)
						{
							// send the email using outlook
							if ((emailAttachments != null) && !emailAttachments.isEmpty())
								SendEmail.sendOutlookMsg(emailTo, "", "", emailSubject.getText(), entityMailshotTxt,
										emailAttachments, importanceType.getSelectedIndex(),
										(String) outlookAccount.getSelectedItem(), true);
							else
								SendEmail.sendOutlookMsg(emailTo, "", "", emailSubject.getText(), entityMailshotTxt,
										importanceType.getSelectedIndex(),
										(String) outlookAccount.getSelectedItem(), true);
						}
						else
							// send the email using the standard application built-in email system
							SendEmail.sendEmail(emailTo, "", "", emailSubject.getText(), entityMailshotTxt,
									emailAttachments);
							
						// save the email history
						ContactHistory.saveContactEmailHistory(contactID, emailTo, "", "",
								emailFrom, emailSubject.getText(), entityMailshotTxt, emailAttachments,
								importanceType.getSelectedIndex(), standardLetterName);
	
						// set the email sent flag
						if ((mode == mode_EMAIL) &&
							allocationsEmail1.isSelected() &&
							(productAllocationIDs != null) &&
							!productAllocationIDs.equals(""))
						{
							// For customer 15 with allocation IDs 3,8, the statement marks
							// Email1Sent = 'T' on that customer's rows for allocations 3 and 8.
							// Non-allocation emails leave the IDs as "" and skip the update.
							String saveStatement =
								" update tblCustomerProductAllocation" +
								" set    Email1Sent = 'T'" +
								" where  CustomerID = " + parentID +
								" and    ProductAllocationID in (" +
										 productAllocationIDs + ")";
	
							// The flag is updated only after the email has been sent and its
							// history saved, so a send that throws leaves the row unmarked.
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
	
						// set the email sent flag
						if ((mode == mode_EMAIL) &&
							allocationsEmail2.isSelected() &&
							(productAllocationIDs != null) &&
							!productAllocationIDs.equals(""))
						{
							// Same update for the second allocation email; okayAction rules out
							// both ticks at once, so at most one of these two updates runs.
							String saveStatement =
								" update tblCustomerProductAllocation" +
								" set    Email2Sent = 'T'" +
								" where  CustomerID = " + parentID +
								" and    ProductAllocationID in (" +
										 productAllocationIDs + ")";
	
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
					}

					// print the letter and save the letter history
					if (mode == mode_LETTER)
					{
						// print the letter
						entityMailshotText.setText(entityMailshotTxt);
						// The letter is loaded into the visible editor because that editor is what
						// gets printed.
						entityMailshotText.setCaretPosition(0);

						// Letters are printed one by one, and the history is saved only after
						// print returns.
						entityMailshotText.print();

						// The letter history stores the standard letter name, which is "" when no
						// letter was chosen.
						ContactHistory.saveContactLetterHistory(contactID, standardLetterName, entityMailshotTxt);
					}

					// increment the record count
					recordCount++;

					// update the progress bar
					Double progressPct = new Double(Math.round((double) recordCount / numberOfRecords * 100));
					// The percentage is rounded: 1 of 3 gives 33.3, shown as 33, and 2 of 3 gives
					// 66.7, shown as 67. Both values are copied into finals for the queued
					// runnable.
					final int progress = progressPct.intValue();
					final long count = recordCount;
					// Bar and label updates are posted to the event thread; invokeLater does not
					// wait, so the loop carries on straight away.
					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							progressBar.setValue(progress);
							progressBar.setString(progress + "%");

							if (mode == mode_EMAIL)
								progressLabel.setText("  " + count + " emails sent out of " + numberOfRecords);
							else
								progressLabel.setText("  " + count + " letters printed out of " + numberOfRecords);
						}
					});

					// if flagged to stop then return
					if (!keepRunning) return;

					// Thread.sleep with zero milliseconds and sleepTime nanoseconds; an interrupt
					// here throws and ends the run through threadException.
					sleep(0, sleepTime);
				}
			}
			catch (SQLException ex)
			{
				// Update failures are rewrapped the same way as the query failures and reach
				// run(), which reports them through threadException.
				throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
						+ "] Database error code:" + ex.getErrorCode()));
			}
			catch (Exception ex)
			{
				// Any other failure, including one from sending or printing, is passed on
				// unchanged, and run() shows its message.
				throw (ex);
			}
		}
	}
}
