/*
 * Shows a Swing dialog for creating, editing and copying standard letter templates stored in
 * tblStandardLetter, and provides static helpers that turn a stored letter into finished HTML
 * text. add() and find() set the mode, rowID and standardLetterID, build a fresh dialog with
 * createDialog, and then show it. The Ok and Copy buttons run checkMand and then save. save
 * inserts a row when standardLetterID is 0 and updates the row otherwise, after which the parent
 * object is told through standardLetterSaved or standardLetterAdded, both called by reflection.
 * The orig* fields hold the last loaded or saved values so that modified() can detect unsaved
 * edits when the window closes. The static getStandardLetterText overloads read the letter
 * together with entity, contact, address, price-change and allocation data, and replace each @
 * token with that text.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class StandardLetterDetails
{
	/**
	 * The mode decides which parent callback follows a successful Ok: mode_ADD leads to
	 * standardLetterAdded and mode_VIEW leads to standardLetterSaved. copy() switches mode_VIEW to
	 * mode_ADD once the copy has been made.
	 */
	private static final byte mode_ADD  = 0;
	private static final byte mode_VIEW = 1;
		
	/**
	 * Any object can be the parent, but it is called by reflection through Class.getMethod. It
	 * must therefore declare public methods standardLetterSaved(Integer, Long, String) and
	 * standardLetterAdded(Vector) with exactly those boxed parameter types, or the callbacks
	 * throw.
	 */
	private Object parent;
	/**
	 * Each createDialog replaces this field; the listeners read the field when they fire.
	 */
	private EscapeDialog dialog;
	
	/**
	 * Buttons are created once per instance and reused by every dialog it builds. For that reason
	 * removeListeners strips their old listeners before createDialog attaches new ones; otherwise
	 * a second add() or find() on the same instance would run each action twice.
	 */
	private JButton okay   = new JButton("Ok");
	private JButton cancel = new JButton("Cancel");
	
	/**
	 * Both editors are replaced on every createDialog. The anonymous listeners read these fields
	 * when they fire, so they always act on the editors of the current dialog.
	 */
	private TextField    standardLetterName;
	private HTMLEditor   standardLetterText;	

	/**
	 * The check boxes are created once per instance, so their selection carries from one dialog to
	 * the next. Only find() sets them from the database.
	 */
	private JCheckBox priceChange       = new JCheckBox(" Price change",     false);
	private JCheckBox allocationsEmail1 = new JCheckBox(" Email1", false);
	private JCheckBox allocationsEmail2 = new JCheckBox(" Email2", false);
	
	private JButton copy = new JButton("Copy");
	
	private JButton contactName         = new JButton("Contact Name");
	private JButton entityName          = new JButton("Entity Name");
	private JButton contactSalutation   = new JButton("Contact Salutation");
	private JButton contactForenames    = new JButton("Contact Forename");
	private JButton entityAddress       = new JButton("Entity Address");
	private JButton contactTelephone    = new JButton("Contact Telephone");
	private JButton todaysDate          = new JButton("Today's Date");
	private JButton productType         = new JButton("Product Type");
	private JButton effectiveDate       = new JButton("Effective Date");
	private JButton productName         = new JButton("Product Name");
	private JButton caseVolume          = new JButton("Case Volume");
	private JButton oldPrice            = new JButton("Old Price");
	private JButton newPrice            = new JButton("New Price");
	private JButton allocations         = new JButton("Allocations");
	private JButton allocationsRemaining= new JButton("Remaining");
	
	/**
	 * A value of 0 means the letter is not yet in the database. save() then fetches a new ID from
	 * IDGenerator and inserts a row, and any other value updates that row. copy() sets it back to
	 * 0 so that the next save creates a separate row.
	 */
	private long standardLetterID = 0;	
	
	/**
	 * The row index is handed back unchanged, as an Integer, to the parent's standardLetterSaved.
	 * add() sets it to 0.
	 */
	private int  rowID;
	
	private byte mode;	
	
	/**
	 * These baseline values are set by find() after loading, by save() after a commit, and partly
	 * by copy(). modified() compares the current widgets against them.
	 */
	private String origName                        = "";
	private String origLetterText                  = "";
	private boolean origPriceChange                = false;
	private boolean origAllocationsEmail1          = false;
	private boolean origAllocationsEmail2          = false;

	/**
	 * Each insert appends a two-element Vector holding the new ID as a Long and the name text. The
	 * list grows across saves on the same instance and is passed whole to the parent's
	 * standardLetterAdded. For example, in add mode Copy inserts the first entry with no callback;
	 * a later Ok inserts a second entry and sends both.
	 */
	private Vector<Vector<Object>> standardLettersAdded = new Vector<Vector<Object>>();


	/**
	 * Only the parent is stored here; no Swing components are built until add() or find() is
	 * called.
	 */
	public StandardLetterDetails(Object parent)
	{
		this.parent = parent;	
	}
	
	
	/**
	 * Resetting rowID and the ID to 0 makes the first save an insert and leads to the
	 * standardLetterAdded callback.
	 */
	public void add()
	{
		this.rowID = 0;
		this.standardLetterID = 0;
		this.mode = mode_ADD;
		createDialog();
		init();
		dialog.setVisible(true);
	}
	
	
	/**
	 * The dialog is built before the query so the loaded values can go straight into its new
	 * fields. If no row matches, the fields stay empty and the orig* values are left as they were.
	 * An SQLException is rethrown as an Exception whose message carries the SQL state and the
	 * vendor error code.
	 */
	public void find(int rowID, long standardLetterID) throws Exception
	{
		this.rowID = rowID;
		this.standardLetterID = standardLetterID;
		this.mode = mode_VIEW;
		createDialog();
		init();

		String query =
			" select Name," +
			"        PriceChange," +
			"        AllocationsEmail1," +
			"        AllocationsEmail2," +
			"        LetterText" +
			" from   tblStandardLetter" +
			" where  ID = " + standardLetterID;
		
		
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				standardLetterName.setText(resultSet.getString(1));
				String priceChng = resultSet.getString(2);
				String allocationsEmail1Str = resultSet.getString(3);
				String allocationsEmail2Str = resultSet.getString(4);
				standardLetterText.setText(resultSet.getString(5));
								
				// The text is trimmed before the orig* values are captured, so an untouched record
				// compares equal to its baseline and closing the window does not ask to save it.
				if (!standardLetterName.getText().equals(""))
				{standardLetterName.setText(standardLetterName.getText().trim());}
				if (!standardLetterText.getText().equals(""))
				{standardLetterText.setText(standardLetterText.getText().trim());}

				// Flags are stored as the strings 'T' and 'F'. A null or any other value loads as
				// unchecked.
				if (priceChng != null && priceChng.equals("T"))
				{priceChange.setSelected(true);}
				else
				{priceChange.setSelected(false);}
				if (allocationsEmail1Str != null && allocationsEmail1Str.equals("T"))
				{allocationsEmail1.setSelected(true);}
				else
				{allocationsEmail1.setSelected(false);}
				if (allocationsEmail2Str != null && allocationsEmail2Str.equals("T"))
				{allocationsEmail2.setSelected(true);}
				else
				{allocationsEmail2.setSelected(false);}
				
				origName             = standardLetterName.getText();
				origLetterText       = standardLetterText.getText();
				origPriceChange      = priceChange.isSelected();
				origAllocationsEmail1= allocationsEmail1.isSelected();
				origAllocationsEmail2= allocationsEmail2.isSelected();
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
		
		// Moving the caret to position 0 makes the scroll pane open at the start of the letter.
		standardLetterText.setCaretPosition(0);
		dialog.setVisible(true);
	}
	
	
		
	/**
	 * removeListeners must run first, because the shared buttons would otherwise keep listeners
	 * from an earlier dialog. The dialog is then packed and centred over Params.frame.
	 */
	private void createDialog()
	{
		removeListeners();
		this.standardLetterName = new TextField(30);
		this.standardLetterText = new HTMLEditor();
		standardLetterText.setPreferredSize(new Dimension(800, 550));		
		
		dialog = new EscapeDialog(Params.frame, "Standard Letter", false);
		// When the window opens, focus goes to the name field. On closing or closed, if anything
		// differs from the orig* baseline, the user is asked whether to save. Yes runs the same
		// validate, save and notify path as Ok, and No drops the edits.
		dialog.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{standardLetterName.requestFocus();}
				
				
				public void windowClosing(WindowEvent e)
				{
					if (modified())
					{
						int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made",
							"Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.YES_OPTION)
						{okayAction();}
					}
				}
				
				
				public void windowClosed(WindowEvent e)
				{
					if (modified())
					{
						int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made",
							"Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.YES_OPTION)
						{okayAction();}
					}
				}
			});
		
		
		copy.setMnemonic('Y');
		copy.setPreferredSize(new Dimension(80, 25));
		copy.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{copy();}
			});


		okay.setPreferredSize(new Dimension(65, 25));
		okay.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{okayAction();}
			});


		cancel.setPreferredSize(new Dimension(65, 25));
		cancel.addActionListener(new ActionListener()
			{
				// dispose() fires windowClosed, so Cancel with unsaved edits still reaches the
				// save prompt. After a successful okayAction the baseline matches the widgets, so
				// no prompt appears.
				public void actionPerformed(ActionEvent ae)
				{dialog.dispose();}
			});

		
		JPanel buttonPanel = new JPanel();
		// A GridLayout with 2 rows and 0 columns stacks Ok above Cancel with a 3-pixel gap.
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 3));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);
		
		Box controlBox = Box.createVerticalBox();
		controlBox.add(buttonPanel);
		controlBox.add(Box.createVerticalStrut(10));
		controlBox.add(variablePanel());
				
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout(5, 5));
		controlPanel.add(controlBox, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel namePanel = new JPanel();
		namePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		namePanel.add(new JLabel("Standard letter name: "));
		namePanel.add(standardLetterName);
		namePanel.add(new JLabel("  "));
		namePanel.add(copy);

		JPanel allocationsPanel = new JPanel();
		allocationsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		allocationsPanel.add(priceChange);
		allocationsPanel.add(new JLabel("  "));
		allocationsPanel.add(new JLabel("Allocations: "));
		allocationsPanel.add(allocationsEmail1);
		allocationsPanel.add(new JLabel("  "));
		allocationsPanel.add(allocationsEmail2);
				
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(2, 0, 0, 5));
		topPanel.add(namePanel);
		topPanel.add(allocationsPanel);
		
		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new BorderLayout(5, 5));
		detailPanel.add(topPanel,                      BorderLayout.NORTH);
		detailPanel.add(new JScrollPane(standardLetterText), BorderLayout.CENTER);
		detailPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
					
		dialog.getContentPane().add(detailPanel,  BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

		dialog.pack();
		Point point = Params.frame.getLocation();
		
		int frameHeight  = Params.frame.getHeight();
		int frameWidth   = Params.frame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth  = dialog.getWidth();
		
		// The offsets centre the packed dialog on the frame. For a 1000x800 frame and a 900x620
		// dialog, the frame's top-left corner is moved by (50, 90).
		int translateX = (frameWidth/2) - (dialogWidth/2);
		int translateY = (frameHeight/2) - (dialogHeight/2);
		
		point.translate(translateX, translateY);
		dialog.setLocation(point);
	}
	
	
	private JPanel variablePanel()
	{		
		contactName.setToolTipText("Add the contact name");
		contactName.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@ContactName");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});

		entityName.setToolTipText("Add the entity name");
		entityName.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@EntityName");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		contactSalutation.setToolTipText("Add the contact salutation");
		contactSalutation.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@ContactSalutation");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		contactForenames.setToolTipText("Add the contact forename");
		contactForenames.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@ContactForename");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		entityAddress.setToolTipText("Add the entity address");
		entityAddress.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@EntityAddress");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		contactTelephone.setToolTipText("Add the contact telephone number");
		contactTelephone.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@ContactTelephone");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		todaysDate.setToolTipText("Add the current date");
		todaysDate.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@Today");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		productType.setToolTipText("Add the product type");
		productType.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@ProductType");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
			
		effectiveDate.setToolTipText("Add the effective date");
		effectiveDate.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@EffectiveDate");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		productName.setToolTipText("Add the product name");
		productName.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@ProductName");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		caseVolume.setToolTipText("Add the case volume");
		caseVolume.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@CaseVolume");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		oldPrice.setToolTipText("Add the old price");
		oldPrice.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@OldPrice");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		newPrice.setToolTipText("Add the new price");
		newPrice.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@NewPrice");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		allocations.setToolTipText("Allocations");
		allocations.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@Allocations");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
		
		allocationsRemaining.setToolTipText("Remaining");
		allocationsRemaining.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						standardLetterText.insertString("@Remaining");
						standardLetterText.requestFocus();
					}
					catch (Exception e1) {}
				}
			});
                        
                        
		// The row counts of 7, 6 and 2 equal the number of buttons in each grid. With 0 columns,
		// each grid is one column of equal-height buttons.
		JPanel variablePanel1 = new JPanel();
		variablePanel1.setLayout(new GridLayout(7, 0, 0, 1));
		variablePanel1.add(contactName);
		variablePanel1.add(entityName);
		variablePanel1.add(contactSalutation);
		variablePanel1.add(contactForenames);
		variablePanel1.add(entityAddress);
		variablePanel1.add(contactTelephone);
		variablePanel1.add(todaysDate);


		JPanel variablePanel2 = new JPanel();
		variablePanel2.setLayout(new GridLayout(6, 0, 0, 1));
		variablePanel2.add(productType);		
		variablePanel2.add(effectiveDate);		
		variablePanel2.add(productName);		
		variablePanel2.add(caseVolume);		
		variablePanel2.add(oldPrice);		
		variablePanel2.add(newPrice);
		variablePanel2.setBorder(new TitledBorder("Price Change"));


		JPanel variablePanel3 = new JPanel();
		variablePanel3.setLayout(new GridLayout(2, 0, 0, 1));
		variablePanel3.add(allocations);		
		variablePanel3.add(allocationsRemaining);
		variablePanel3.setBorder(new TitledBorder("Allocations"));


		JPanel variablePanel = new JPanel();
		variablePanel.setLayout(new BorderLayout(0, 5));
		variablePanel.add(variablePanel1, BorderLayout.NORTH);
		variablePanel.add(variablePanel2, BorderLayout.CENTER);
		variablePanel.add(variablePanel3, BorderLayout.SOUTH);
		return variablePanel;
	}

	
	private void init()
	{
	}


	/**
	 * The array lists all 18 buttons that receive action listeners in createDialog and
	 * variablePanel. A new button wired up there must be added here too, or it gains a duplicate
	 * listener each time a dialog is rebuilt.
	 */
	private void removeListeners()
	{
		JButton[] buttons = {copy, okay, cancel, contactName, entityName, contactSalutation, contactForenames,
			entityAddress, contactTelephone, todaysDate, productType, effectiveDate, productName, caseVolume,
			oldPrice, newPrice, allocations, allocationsRemaining};
		for (JButton button : buttons)
		{
			for (ActionListener listener : button.getActionListeners())
			{button.removeActionListener(listener);}
		}
	}

	
	/**
	 * The checks run in order, and the first failure focuses the offending control, shows an error
	 * and returns false. The blank test is exact equality with "", so a name made only of spaces
	 * passes. The two allocation email flags are mutually exclusive, which matches the either/or
	 * handling in the allocation overload.
	 */
	private boolean checkMand()
	{
		if(standardLetterName.getText().equals(""))
		{
			standardLetterName.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, "Enter a standard letter name", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if(standardLetterText.getText().equals(""))
		{
			standardLetterText.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, "Enter a standard letter text", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (allocationsEmail1.isSelected() && allocationsEmail2.isSelected())
		{
			allocationsEmail1.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, "Only one allocation email tick-box can be ticked", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}						
		
		return true;
	}
	
	
	/**
	 * Returns true if any of the five edited values differs from its orig* baseline.
	 */
	private boolean modified()
	{
		boolean modifiedFlag = false;
		if (!standardLetterName.getText().equals(origName))                      {modifiedFlag = true;}
		if (!standardLetterText.getText().equals(origLetterText))                {modifiedFlag = true;}
		if (priceChange.isSelected()        != origPriceChange)                  {modifiedFlag = true;}
		if (allocationsEmail1.isSelected()  != origAllocationsEmail1)            {modifiedFlag = true;}
		if (allocationsEmail2.isSelected()  != origAllocationsEmail2)            {modifiedFlag = true;}

		return modifiedFlag;
	}
	
	
	/**
	 * Any exception from save or from the parent callback is shown in a message box, and the
	 * dialog stays open. If only the callback fails, the row has already been committed.
	 */
	private void okayAction()
	{
		if (checkMand())
		{
			try
			{
				save();
				if (mode == mode_VIEW)
				{standardLetterSaved();}
				if (mode == mode_ADD)
				{standardLetterAdded();}
				dialog.dispose();
			}
			catch (Exception ex)
			{JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);}
		}
	}


	/**
	 * Saves the current letter, then turns the open dialog into an unsaved new letter. For
	 * example, a saved "Renewal" becomes "Copy of Renewal" with ID 0 in mode_ADD. origName and
	 * origLetterText are cleared so that modified() treats the copy as unsaved and closing the
	 * window prompts. The wait cursor is reset on both the success and the failure path.
	 */
	private void copy()
	{
		copy.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (checkMand())
		{
			try
			{
				save();
				if (mode == mode_VIEW)
				{standardLetterSaved();}
				standardLetterID = 0;
				standardLetterName.setText("Copy of " + standardLetterName.getText());
				origName             = "";
				origLetterText       = "";
				origAllocationsEmail1= allocationsEmail1.isSelected();
				origAllocationsEmail2= allocationsEmail2.isSelected();
				mode = mode_ADD;
			}
			catch (Exception ex)
			{
				copy.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		copy.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * The local variables shadow the fields of the same names, so the widgets are reached through
	 * this. An empty name or text leaves its local null, and string concatenation writes that as
	 * the SQL literal null. Flags are written as 'T' or 'F'.
	 */
	private void save() throws Exception
	{
		String saveStatement = "";

		String standardLetterName = null;
		if (!this.standardLetterName.getText().equals("")) 
		{standardLetterName = "'" + StringManager.SQLStringFormat(this.standardLetterName.getText()) + "'";}
		
		String priceChange = "'F'";
		if (this.priceChange.isSelected())
		{priceChange = "'T'";}

		String allocationsEmail1 = "'F'";
		if (this.allocationsEmail1.isSelected())
		{allocationsEmail1 = "'T'";}

		String allocationsEmail2 = "'F'";
		if (this.allocationsEmail2.isSelected())
		{allocationsEmail2 = "'T'";}

		String standardLetterText = null;
		if (!this.standardLetterText.getText().equals("")) 
		{standardLetterText = "'" + StringManager.SQLStringFormat(this.standardLetterText.getText()) + "'";}

		Vector<Object> addedLetter = null;
		try
		{
			// The new ID is taken and recorded in standardLettersAdded before the statement runs,
			// so both catch blocks can undo the ID and the list entry if the insert fails.
			if (standardLetterID == 0)
			{
				this.standardLetterID = IDGenerator.getID("tblStandardLetter", "ID");

				addedLetter = new Vector<Object>();
				addedLetter.addElement(new Long(standardLetterID));
				addedLetter.addElement(this.standardLetterName.getText());
				standardLettersAdded.addElement(addedLetter);

				saveStatement =
					" insert into tblStandardLetter" +
					"   (ID," +
					"    Name," +
					"    PriceChange," +
					"    AllocationsEmail1," +
					"    AllocationsEmail2," +
					"    LetterText) values (" +
					standardLetterID + "," +
					standardLetterName + "," +
					priceChange + "," +
					allocationsEmail1 + "," +
					allocationsEmail2 + "," +
					standardLetterText + ")";
			}
			else
			{
				saveStatement =
					" update tblStandardLetter set" +
					"    Name = " + standardLetterName +
					",        PriceChange = " + priceChange +
					",        AllocationsEmail1 = " + allocationsEmail1 +
					",        AllocationsEmail2 = " + allocationsEmail2 +
					",\t LetterText = " + standardLetterText +
					" where  ID = " + standardLetterID;
			}
			
			// The update runs on "db_statement" and is committed through "db". The baselines are
			// refreshed only after the commit succeeds, so a failed save leaves modified() still
			// reporting changes.
			DatabaseManager.executeUpdate("db_statement", saveStatement);
			DatabaseManager.commit("db");

			origName                = this.standardLetterName.getText();
			origPriceChange         = this.priceChange.isSelected();
			origLetterText          = this.standardLetterText.getText();
			origAllocationsEmail1   = this.allocationsEmail1.isSelected();
			origAllocationsEmail2   = this.allocationsEmail2.isSelected();
		}
		catch (SQLException ex) 
		{
			// A failure during rollback is ignored so that the original error still reaches the
			// caller. For a failed insert, the ID goes back to 0 and the list entry is removed, so
			// a retry inserts again with a new ID.
			try {DatabaseManager.rollback("db");}
			catch (Exception e) {}
			if (addedLetter != null)
			{
				this.standardLetterID = 0;
				standardLettersAdded.removeElement(addedLetter);
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try {DatabaseManager.rollback("db");}
			catch (Exception e) {}
			if (addedLetter != null)
			{
				this.standardLetterID = 0;
				standardLettersAdded.removeElement(addedLetter);
			}
			throw ex;
		}
	}		

	
	/**
	 * Passes rowID, the current ID and the name text to the parent. A failure raised inside the
	 * parent's method is unwrapped from InvocationTargetException and rethrown as that method's
	 * own exception.
	 */
	public void standardLetterSaved() throws Exception
	{
		try
		{
			Class[] parameterTypes = {Integer.class, Long.class, String.class};
			Object[] arguments = {new Integer(rowID), new Long(standardLetterID), standardLetterName.getText()};
			Method standardLetterSavedMethod = parent.getClass().getMethod("standardLetterSaved", parameterTypes);
			standardLetterSavedMethod.invoke(parent, arguments);		
		}
		catch (NoSuchMethodException e)
		{throw new Exception("No standardLetterSaved method found");}
		catch (IllegalAccessException e)
		{throw new Exception("The standardLetterSaved method could not be accessed");}
		catch (InvocationTargetException e)
		{throw (Exception)e.getCause();}
	}
	
	
	/**
	 * The accumulated standardLettersAdded Vector itself is passed, so it holds every letter
	 * inserted by this instance so far.
	 */
	public void standardLetterAdded() throws Exception
	{
		try
		{
			Class[] parameterTypes = {Vector.class};
			Object[] arguments = {standardLettersAdded};
			Method standardLetterAddedMethod = parent.getClass().getMethod("standardLetterAdded", parameterTypes);
			standardLetterAddedMethod.invoke(parent, arguments);		
		}
		catch (NoSuchMethodException e)
		{throw new Exception("No standardLetterAdded method found");}
		catch (IllegalAccessException e)
		{throw new Exception("The standardLetterAdded method could not be accessed");}
		catch (InvocationTargetException e)
		{throw (Exception)e.getCause();}
	}

	
	/**
	 * Returns the stored text trimmed, with its @ tokens untouched. It returns "" when no row
	 * matches and null when the row's LetterText is null.
	 */
	public static String getStandardLetterText(long standardLetterID) throws Exception
	{									
		String standardLetterText = "";

		try
		{
			String query = " select LetterText from   tblStandardLetter where  ID = "
				+ standardLetterID;
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				standardLetterText = resultSet.getString(1);
				if (standardLetterText != null) {standardLetterText = standardLetterText.trim();}
			}
			resultSet.close();
			
			return standardLetterText;
		}
		catch (SQLException ex) 
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
	}	
	

	/**
	 * Runs four lookups in turn: the letter with its price-change flag, the entity name, the
	 * contact and the address. It then replaces each token. When a lookup finds no row, the
	 * matching values stay "", so their tokens are removed from the text.
	 */
	public static String getStandardLetterText(long standardLetterID, byte entityType, long entityID,
		long contactID, long addressID, JFrame parentDialog) throws Exception
	{
		boolean priceChange                = false;
		String  standardLetterText         = "";
		String  today                      = "";
		String  contactName                = "";
		String  entityName                 = "";
		String  contactSalutation          = "";
		String  contactForenames           = "";
		String  entityAddress              = "";
		String  contactTelephone           = "";
		String  productType                = "";
		String  effectiveDate              = "";
		String  productNames               = "";
		String  caseVolumes                = "";
		String  oldPrices                  = "";
		String  newPrices                  = "";
		
		// "dd MMMM yyyy" gives a two-digit day, the full month name in the default locale and a
		// four-digit year.
		SimpleDateFormat todayFormat         = new SimpleDateFormat("dd MMMM yyyy");
		SimpleDateFormat effectiveDateFormat = new SimpleDateFormat("dd MMMM yyyy");
		
		try
		{		
			today = todayFormat.format(Params.getCurrentDate().getTime());
			String query = " select PriceChange," +
				"        LetterText" +
				" from   tblStandardLetter" +
				" where  ID = " + standardLetterID;
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				String priceChng       = resultSet.getString(1);
				standardLetterText = resultSet.getString(2);

				if (priceChng != null && priceChng.equals("T"))
				{priceChange = true;}
				if (standardLetterText != null) {standardLetterText = standardLetterText.trim();}
			}
			resultSet.close();

			// The column and table are chosen by indexing Params.entityName and Params.entityTable
			// with entityType, so entityType must be a valid index into both arrays.
			query = " select " + Params.entityName[entityType] +
				" from   " + Params.entityTable[entityType] +
				" where  ID = " + entityID;

			resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				entityName = resultSet.getString(1);
				if (entityName != null) {entityName = entityName.trim();}
				else {entityName = "";}
			}
			resultSet.close();

			query = " select Salutation," +
			"\t     Forenames," +
			"\t     Surname," +
			"\t     Telephone" +
			" from   tblContact" +
			" where  ID = " + contactID;

			resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				String salutation = resultSet.getString(1);
				contactForenames  = resultSet.getString(2);
				String surname    = resultSet.getString(3);
				contactTelephone  = resultSet.getString(4);

				// Null contact fields become "". contactSalutation joins the salutation and
				// surname with one space: "Dr" and "Ng" give "Dr Ng", while an empty salutation
				// gives " Ng" with a leading space.
				if (salutation != null) {salutation = salutation.trim();}
				else {salutation = "";}
				if (contactForenames != null) {contactForenames = contactForenames.trim();}
				else {contactForenames = "";}
				if (surname != null) {surname = surname.trim();}
				else {surname = "";}
				if (contactTelephone != null) {contactTelephone = contactTelephone.trim();}
				else {contactTelephone = "";}

				contactName = Params.formatName(salutation, contactForenames, surname);
				contactSalutation = salutation + " " + surname;
			}
			resultSet.close();

			query = " select Line1," +
			"        Line2," +
			"        Line3," +
			"        Town," +
			"        County," +
			"        Postcode," +
			"        Country" +
			" from   tblAddress" +
			" where  ID = " + addressID;

			resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				String line1    = resultSet.getString(1);
				String line2    = resultSet.getString(2);
				String line3    = resultSet.getString(3);
				String town     = resultSet.getString(4);
				String county   = resultSet.getString(5);
				String postcode = resultSet.getString(6);
				String country  = resultSet.getString(7);

				// Every non-blank line after line1 gets a "<br>" prefix, so the pieces break onto
				// separate lines when rendered as HTML. Blank or null lines are passed to
				// Params.formatAddress unchanged.
				if (line1 != null && !line1.trim().equals(""))
				{line1 = line1.trim();}
				if (line2 != null && !line2.trim().equals(""))
				{line2 = "<br>" + line2.trim();}
				if (line3 != null && !line3.trim().equals(""))
				{line3 = "<br>" + line3.trim();}
				if (town != null && !town.trim().equals(""))
				{town = "<br>" + town.trim();}
				if (county != null && !county.trim().equals(""))
				{county = "<br>" + county.trim();}
				if (postcode != null && !postcode.trim().equals(""))
				{postcode = "<br>" + postcode.trim();}
				if (country != null && !country.trim().equals(""))
				{country = "<br>" + country.trim();}

				entityAddress = Params.formatAddress(line1, line2, line3, town, county, postcode, country);
			}
			resultSet.close();
		}
		catch (SQLException ex) 
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
		
		
		// Price-change values are fetched only for letters marked PriceChange and an entityType of
		// Params.entity_CUSTOMER. Otherwise those placeholders become empty text.
		if (priceChange && entityType == Params.entity_CUSTOMER)
		{
			StandardLetterPriceChangeDetails priceChangeDetails
				= new StandardLetterPriceChangeDetails(entityID, parentDialog);
			
			productType   = priceChangeDetails.getProductType();
			effectiveDate = effectiveDateFormat.format(priceChangeDetails.getEffectiveDate());
			productNames  = priceChangeDetails.getProductNames();
			caseVolumes   = priceChangeDetails.getCaseVolumes();
			oldPrices     = priceChangeDetails.getOldPrices();
			newPrices     = priceChangeDetails.getNewPrices();
		}		
		
		// Tokens are replaced one after another on the evolving string. @Allocations and
		// @Remaining are left untouched for the allocation overload.
		standardLetterText = StringManager.replaceString(standardLetterText, "@ContactName", contactName);
		standardLetterText = StringManager.replaceString(standardLetterText, "@EntityName", entityName);
		standardLetterText = StringManager.replaceString(standardLetterText, "@ContactSalutation", contactSalutation);
		standardLetterText = StringManager.replaceString(standardLetterText, "@ContactForename", contactForenames);
		standardLetterText = StringManager.replaceString(standardLetterText, "@EntityAddress", entityAddress);
		standardLetterText = StringManager.replaceString(standardLetterText, "@ContactTelephone", contactTelephone);
		standardLetterText = StringManager.replaceString(standardLetterText, "@Today", today);
		standardLetterText = StringManager.replaceString(standardLetterText, "@ProductType", productType);
		standardLetterText = StringManager.replaceString(standardLetterText, "@EffectiveDate", effectiveDate);
		standardLetterText = StringManager.replaceString(standardLetterText, "@ProductName", productNames);
		standardLetterText = StringManager.replaceString(standardLetterText, "@CaseVolume", caseVolumes);
		standardLetterText = StringManager.replaceString(standardLetterText, "@OldPrice", oldPrices);
		standardLetterText = StringManager.replaceString(standardLetterText, "@NewPrice", newPrices);
		
		return standardLetterText;
	}

	
	/**
	 * Returns a two-element Vector. Element 0 is the letter text and element 1 is a
	 * comma-separated list of tblProductAllocation IDs that appear in it. The common tokens are
	 * filled first by the six-argument overload; this method then lists the customer's allocations
	 * that have more than 0 cases allocated.
	 */
	public static Vector<String> getStandardLetterText(long standardLetterID, byte entityType, long entityID,
		long contactID, long addressID, long allocationsSupplierID, long allocationsProductID,
		String allocationYear, boolean allocationsEmail1, boolean allocationsEmail2, JFrame parentDialog) throws Exception
	{
		String  standardLetterText         = "";
		String  productAllocationIDs       = "";
		
		standardLetterText = StandardLetterDetails.getStandardLetterText(standardLetterID, entityType, entityID,
			contactID, addressID, parentDialog);
		
		LightDateField today = new LightDateField();
		today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		today.setDate(Params.getCurrentDate());	
		
		LightDateField allocationDate = new LightDateField();
		allocationDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);	

		LightAmountField underBondCasePrice     = new LightAmountField();
		LightAmountField dutyPaidCasePrice      = new LightAmountField();
		LightAmountField recommendedRetailPrice = new LightAmountField();
	
		underBondCasePrice.setAmountFormat(Params.GBPAmountFormat);
		dutyPaidCasePrice.setAmountFormat(Params.GBPAmountFormat);
		recommendedRetailPrice.setAmountFormat(Params.GBPAmountFormat);

		String allocations           = "";
		String allocationsRemaining  = "";

		String query =
			" select tblProduct.ID," +
			"        tblProduct.ProductCode," +
			"        tblProduct.ProductName," +
			"        tblProduct.BottlesPerCase," +
			"        tblProduct.VolumeOfLiquid," +
			"        tblProduct.CaseDuty," +
			"        tblProduct.RecommendedRetailPrice," +
			"        tblProductAllocation.ID," +
			"        tblProductAllocation.AllocationDate," +
			"\t tblCustomerProductAllocation.CasesAllocated," +
			"        tblCustomer.TradingName," +
			"        tblCustomer.PriceListID" +
			" from   ((tblCustomerProductAllocation" +
			" left join tblProductAllocation on" +
			"     tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID)" +
			" left join tblProduct on" +
			"     tblProduct.ID = tblProductAllocation.ProductID)" +
			" left join tblCustomer on" +
			"     tblCustomer.ID = tblCustomerProductAllocation.CustomerID" +
			" where  tblCustomer.ID = " + entityID +
			" and    tblCustomerProductAllocation.CasesAllocated > 0";
				
		// A product filter takes precedence over a supplier filter, and values of 0 or below mean
		// no filter.
		if (allocationsProductID > 0)
		{query += " and    tblProduct.ID = " + allocationsProductID;}
		else if (allocationsSupplierID > 0)
		{query += " and    tblProduct.ID in (select ID from tblProduct where SupplierID = " + allocationsSupplierID + ")";}
		
		if (allocationYear != null && !allocationYear.equals(""))
		{
			LightDateField allocationDateFrom = new LightDateField();
			allocationDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);	
			// The year becomes an inclusive range from 1 January to 31 December of that year. A
			// null or empty year applies no date filter.
			allocationDateFrom.setDate("1-Jan-" + allocationYear);

			LightDateField allocationDateTo = new LightDateField();
			allocationDateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);	
			allocationDateTo.setDate("31-Dec-" + allocationYear);

			query += " and    tblProductAllocation.AllocationDate between " + allocationDateFrom.getDBQueryDate() +
				" and " + allocationDateTo.getDBQueryDate();
		}
		
		// Only allocations whose chosen email has not been marked sent are listed, meaning the
		// flag is null or 'F'. Email1 takes precedence if both flags are true.
		if (allocationsEmail1)
		{query += " and    (tblCustomerProductAllocation.Email1Sent is null or tblCustomerProductAllocation.Email1Sent = 'F')";}
		else if (allocationsEmail2)
		{query += " and    (tblCustomerProductAllocation.Email2Sent is null or tblCustomerProductAllocation.Email2Sent = 'F')";}
		
		query += " order by tblProduct.AllocationSeqNo, tblProduct.ProductCode";
		
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				long productID = resultSet.getLong(1);
				String productCode = resultSet.getString(2);
				String productName = resultSet.getString(3);
				int bottlesPerCase = resultSet.getInt(4);
				float productVolumeOfLiquid = resultSet.getFloat(5);
				float caseDuty = resultSet.getFloat(6);
				recommendedRetailPrice.setAmount(resultSet.getFloat(7));				
				long productAllocationID = resultSet.getLong(8);
				allocationDate.setDate(resultSet.getDate(9));
				float casesAllocated = resultSet.getFloat(10);
				String customerName = resultSet.getString(11);
				int customerPriceListID = resultSet.getInt(12);
				
				if (productCode != null) {productCode = productCode.trim();}
				else {productCode = "";}
				if (productName != null) {productName = productName.trim();}
				else {productName = "";}
				if (customerName != null) {customerName = customerName.trim();}
				else {customerName = "";}

				productVolumeOfLiquid = productVolumeOfLiquid * 100;
				
				// JDBC getInt returns 0 for SQL NULL, so a customer with no price list also stops
				// the whole letter here.
				if (customerPriceListID == 0)
				{throw new Exception("No price list found for customer: " + customerName);}				

				// Both price fields are cleared for each product, so one product's price cannot
				// carry over to the next when its lookup finds no row.
				underBondCasePrice.setAmount("");
				dutyPaidCasePrice.setAmount("");

				// Orders the customer's prices for this product with StartDate on or before today
				// from latest to earliest. Only the first row is read, so the most recent price
				// applies.
				String query2 = " select CasePrice" +
					" from   tblPriceListProduct" +
					" where  PriceListID = " + customerPriceListID +
					" and    ProductID = " + productID +
					" and    StartDate <= " + today.getDBQueryDate() +
					" order by StartDate desc";				

				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

				if (resultSet2.next())
				{
					underBondCasePrice.setAmount(resultSet2.getFloat(1));
					// The duty-paid price is the underbond case price plus the product's case
					// duty. For example, 120.00 plus 30.50 gives 150.50.
					dutyPaidCasePrice.setAmount(underBondCasePrice.getAmount() + caseDuty);
				}
				resultSet2.close();

				// An underbond amount of zero after the lookup stops the whole letter with an
				// exception, rather than printing a zero price.
				if (underBondCasePrice.getAmount() == 0)
				{throw new Exception("No price found for product code: " + productCode + " on the price list for customer: " + customerName);}				
				
				if (allocationsEmail1)
				{ 
					String allocation = "";
					// casesAllocated is a float, so it prints with a decimal point: 1 allocated
					// case gives "1.0 case x " and 3 give "3.0 cases x ".
					if (casesAllocated == 1)
					{allocation += casesAllocated + " case x ";}
					else
					{allocation += casesAllocated + " cases x ";}
					allocation += productName + " ";
					allocation += underBondCasePrice.getText() + "UB; " + dutyPaidCasePrice.getText() + "DPD ex VAT RRP " + recommendedRetailPrice.getText();
					// Lines are joined with "<br>" and IDs with ",". For example, allocations 17
					// and 23 produce "17,23" in element 1 of the result.
					if (!allocations.equals("")) {allocations += "<br>";}
					allocations += allocation;
					if (!productAllocationIDs.equals("")) {productAllocationIDs += ",";}
					productAllocationIDs += productAllocationID;
				}
				else if (allocationsEmail2)
				{ 
					float casesTaken = StandardLetterDetails.getCasesTaken(entityID, productID, allocationDate.getText());
					// Only positive remainders appear. For example, 6 allocated and 4.5 taken
					// leaves 1.5, so the allocation is listed and its ID recorded; 6 taken leaves
					// 0, so it is skipped and its ID is left out.
					float casesRemaining = casesAllocated - casesTaken;
					
					if (casesRemaining > 0)
					{
						String allocationRemaining = "";
							
						if (casesAllocated == 1)
						{allocationRemaining += "Original allocation " + casesAllocated + " x case, Taken ";}
						else
						{allocationRemaining += "Original allocation " + casesAllocated + " x cases, Taken ";}
						if (casesTaken == 1)
						{allocationRemaining += casesTaken + " x case, Remaining ";}
						else
						{allocationRemaining += casesTaken + " x cases, Remaining ";}
						if (casesRemaining == 1)
						{allocationRemaining += casesRemaining + " x case ";}
						else 
						{allocationRemaining += casesRemaining + " x cases ";}
						
						allocationRemaining += productName + " ";
						allocationRemaining += underBondCasePrice.getText() + "UB; " + dutyPaidCasePrice.getText() + "DPD ex VAT RRP " + recommendedRetailPrice.getText();
						if (!allocationsRemaining.equals("")) {allocationsRemaining += "<br>";}
						allocationsRemaining += allocationRemaining;
						if (!productAllocationIDs.equals("")) {productAllocationIDs += ",";}
						productAllocationIDs += productAllocationID;
					}
				}
			}
			resultSet.close();
		}
		catch (SQLException ex) 
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}				
		
		// Only the token for the chosen email is replaced. If neither flag is set, both tokens
		// remain in the text.
		if (allocationsEmail1)
		{standardLetterText = StringManager.replaceString(standardLetterText, "@Allocations", allocations);}
		else if (allocationsEmail2)
		{standardLetterText = StringManager.replaceString(standardLetterText, "@Remaining", allocationsRemaining);}
		
		Vector<String> retVal = new Vector<String>();
		retVal.addElement(standardLetterText);
		retVal.addElement(productAllocationIDs);
		return retVal;
	}
	
	
	/**
	 * Counts cases taken in a window that starts on the allocation date, inclusive, and ends at
	 * the next allocation date of the same product, exclusive. The window is open-ended when there
	 * is no later allocation. The total is cases on sales orders minus cases relanded, plus cases
	 * on transfer orders. A date that fails to parse is ignored.
	 */
	private static float getCasesTaken(long customerID, long productID, String productAllocationDate) throws Exception
	{
		float numCasesTaken = 0;			
		String query2 = "";
			
		LightDateField orderPlacedDateFrom = new LightDateField();			
		orderPlacedDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		try {orderPlacedDateFrom.setDate(productAllocationDate);}
		catch(Exception e) {}

		LightDateField orderPlacedDateTo = new LightDateField();			
		orderPlacedDateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		// Finds the next allocation of this product dated after the given one; its date, if
		// there is one, becomes the upper bound of the order window below.
		query2 = " select AllocationDate" +
			" from   tblProductAllocation" +
			" where  ProductID = " + productID +
		" and    AllocationDate > " + orderPlacedDateFrom.getDBQueryDate() +
		" order by AllocationDate";				

		try
		{
			ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);				
			if (resultSet2.next())
			{
			    orderPlacedDateTo.setDate(resultSet2.getDate(1));
			}
			resultSet2.close();
		}
		catch (SQLException ex) 
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}					
								
		query2 = " select tblProduct.BottlesPerCase," +
			"        SUM(tblSalesOrderItem.CasesOrdered)," +
			"        SUM(tblSalesOrderItem.BottlesOrdered)," +
			"\t SUM(tblSalesOrderItem.TotalBottlesReLanded)" +
			" from   (tblSalesOrderItem" +
			" left join tblSalesOrder on" +
			"     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
			" left join tblProduct on" +
			"     tblProduct.ID = tblSalesOrderItem.ProductID" +
			" where  tblSalesOrderItem.ProductID = " + productID +
			" and    tblSalesOrder.CustomerID = " + customerID +
		" and    tblSalesOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
         
		// The upper bound is added only when a later allocation was found; an empty date field
		// means the window has no end.
		if (!orderPlacedDateTo.getText().equals("")) {query2 += " and tblSalesOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();}
		query2 += " group by tblProduct.BottlesPerCase";				
										
		try
		{
			ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);				
			if (resultSet2.next())
			{
				int bottlesPerCase         = resultSet2.getInt(1);
				int wholeCasesOrdered      = resultSet2.getInt(2);
				int looseBottlesOrdered    = resultSet2.getInt(3);
				int totalBottlesReLanded   = resultSet2.getInt(4);
							
				// Loose bottles are converted to fractional cases. With 12 bottles per case, 5
				// cases plus 6 bottles make 5.5, and 3 relanded bottles make 0.25, giving a net of
				// 5.25. JDBC reads null sums as 0, and when no rows match nothing is added.
				float totalCasesOrdered    = wholeCasesOrdered + ((float)looseBottlesOrdered / bottlesPerCase);
				float totalCasesReLanded   = (float)totalBottlesReLanded / bottlesPerCase;
						
				numCasesTaken += totalCasesOrdered;
				numCasesTaken -= totalCasesReLanded;						
			}
			resultSet2.close();
		}
		catch (SQLException ex) 
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}				
								
		// Transfer orders count as cases taken, converted the same way as sales orders, and are
		// added rather than subtracted.
		query2 = " select tblProduct.BottlesPerCase," +
			"        SUM(tblTransferOrderItem.CasesTransferred)," +
			"\t SUM(tblTransferOrderItem.BottlesTransferred)" +
			" from   ((tblTransferOrderItem" +
			" left join tblTransferOrder on" +
			"     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
			" left join tblProduct on" +
			"     tblProduct.ID = tblTransferOrderItem.ProductID)" +
			" left join tblWarehouse on" +
			"     tblWarehouse.ID = tblTransferOrder.WarehouseID" +
			" where  tblTransferOrderItem.ProductID = " + productID;
	
		// two customers are tied to fixed warehouses; others match on the warehouse's reserve customer
		if (customerID == 208L)
		{query2 += " and    tblWarehouse.ID = 4";}
		else if (customerID == 4979L)
		{query2 += " and    tblWarehouse.ID = 9";}
		else
		{query2 += " and    tblWarehouse.ReserveCustomerID = " + customerID;}

		query2 += " and    tblTransferOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
		
		// The same exclusive upper bound used for sales orders applies here, so both counts cover
		// one window.
		if (!orderPlacedDateTo.getText().equals("")) {query2 += " and tblTransferOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();}			              			
		query2 += " group by tblProduct.BottlesPerCase";				
										
		try
		{
			ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);				
			if (resultSet2.next())
			{
				int bottlesPerCase            = resultSet2.getInt(1);
				int wholeCasesTransferred     = resultSet2.getInt(2);
				int looseBottlesTransferred   = resultSet2.getInt(3);
							
				float totalCasesTransferred   = wholeCasesTransferred + ((float)looseBottlesTransferred / bottlesPerCase);
								
				numCasesTaken += totalCasesTransferred;
			}
			resultSet2.close();
		}
		catch (SQLException ex) 
		{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}				
								
		return numCasesTaken;
	}
}
