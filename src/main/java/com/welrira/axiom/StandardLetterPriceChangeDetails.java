package com.welrira.axiom;

import com.welrira.textfields.DateField;
import com.welrira.textfields.LightAmountField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Used to enter details about price change to customer
 */
public class StandardLetterPriceChangeDetails
{
	/**
	 * The constructor shows a modal dialog. Once it returns, the getters hold the user's choices
	 * and the built product lists.
	 */
	private long customerID;
	private JFrame parentDialog;  // parent dialog
	private EscapeDialog priceChangeDialog;
	private JComboBox productTypeParam; //product type whose products are to be printed
	private DateField effectiveDateParam; //effective date of price change
	private Vector<String> productTypeNames = new Vector<String>(); //stores names of product types
	private Vector<Integer> productTypeIDs = new Vector<Integer>(); //stores ID of product type
	private String productNames = ""; 	// <br> separated product names
	private String caseVolumes = ""; 	// <br> separated case volumes (multipack x volume)
	private String oldPrices = ""; 		// <br> separated old prices
	private String newPrices = ""; 		// <br> separated new prices
	
	public StandardLetterPriceChangeDetails(long customerID, JFrame parentFrame)
	{
		this.customerID = customerID;
		this.parentDialog = parentFrame;
		// setVisible on the modal dialog blocks here until the dialog is disposed or closed.
		createDialog();
	}
	
	// create dialog that user uses to enter price change details
	private void createDialog()
	{
		priceChangeDialog = new EscapeDialog(parentDialog, "Price Change Details", true);
		priceChangeDialog.setIconImage(Params.iconImage);

		productTypeParam = new JComboBox();
		effectiveDateParam = new DateField(8);
		JButton okay = new JButton ("Okay");

		productTypeParam.setEditable(false);
		productTypeParam.setBackground(Color.white);
		productTypeParam.setFont(productTypeParam.getFont().deriveFont(Font.PLAIN));
		effectiveDateParam.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		okay.setMnemonic('O');
		okay.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent event) {
			try {
				okayAction();
				// The dialog is disposed only when okayAction succeeds. On an error it stays open
				// so the user can correct the input.
				priceChangeDialog.dispose();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(parentDialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}});

		// Product types are loaded each time the window opens, after setVisible, not while the
		// dialog is being built.
		priceChangeDialog.addWindowListener(new WindowAdapter() { public void windowOpened(WindowEvent event) {
			try {
				getProductTypes();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(parentDialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			productTypeParam.requestFocus();
		}});		

		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(2, 0, 0 ,7));
		labelsPanel.add(new JLabel("Product type: "));
		labelsPanel.add(new JLabel("Effective date: "));
		
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(2, 0, 0 ,3));
		JPanel productTypePanel = new JPanel(); productTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productTypePanel.add(productTypeParam);
		fieldsPanel.add(productTypePanel);
		JPanel effectiveDatePanel = new JPanel(); effectiveDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		effectiveDatePanel.add(effectiveDateParam);
		fieldsPanel.add(effectiveDatePanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0 ,0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		JPanel dialogPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		dialogPanel.setLayout(layout);
		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(detailsPanel, constraints);
		dialogPanel.add(detailsPanel);
		constraints.insets = new Insets(3, 10, 0, 0);
		layout.setConstraints(okay, constraints);
		dialogPanel.add(okay);
		dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 10));

		priceChangeDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		priceChangeDialog.getContentPane().add(dialogPanel);
		priceChangeDialog.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = priceChangeDialog.getSize();
		// These adjusted sizes are used only to centre the dialog. The dialog itself is not
		// resized.
		if (dialogSize.height > screenSize.height) dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width) dialogSize.width = screenSize.width;
		priceChangeDialog.setLocation((screenSize.width - dialogSize.width ) / 2, (screenSize.height - dialogSize.height ) / 2);
		priceChangeDialog.setVisible(true);
	}

	
	// get list of product types and populate combobox
	private void getProductTypes() throws Exception
	{
		productTypeParam.removeAllItems();
		productTypeIDs.removeAllElements();
		productTypeNames.removeAllElements();
		// Index 0 is a blank placeholder, and okayAction treats it as "nothing selected". The ID
		// and name vectors stay parallel with the combo box items, so each gets its placeholder
		// too.
		productTypeParam.addItem("");
		productTypeIDs.addElement(new Integer(0));
		productTypeNames.addElement("");

		String query =
		" select 	ID,    " +
		"			Description " +
		" from		tblProductType ";
		
		try
		{
			//get list of product type names in db
			ResultSet dbResultSet = DatabaseManager.executeQuery("db_statement", query);
			while(dbResultSet.next())
			{
				int id = dbResultSet.getInt(1); // get product type id
				String name = dbResultSet.getString(2); //get product type name
				// A null description is added as null, so the combo box and name vector can hold
				// null entries.
				if(name != null)
				{
					name = name.trim();
				}
				
				//add product type to combobox
				productTypeParam.addItem(name);
				//add product type ID and name to vectors
				productTypeIDs.addElement(new Integer(id)); // add ID of product type
				productTypeNames.addElement(name); 	//add name of product type
			}
			dbResultSet.close();
		}
		catch (SQLException e)
		{
			throw new Exception (e.getMessage () + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
		}
		
		// set width of combobox if it is wider then 100 pixels
		int prefWidth = (int)productTypeParam.getPreferredSize().getWidth();
		// Width is capped at 100 pixels and height is fixed at 20, whatever the longest name is.
		if(prefWidth > 100)
		{
			prefWidth = 100; // 100 pixels is max width
		}
		productTypeParam.setPreferredSize(new Dimension(prefWidth, 20)); // change width of cell

	}
	
	//get ID of producttype
	private int getProductTypeID(String productTypeName)
	{
		// Returns 0 when the name is not found. With duplicate names, the first match wins.
		int productTypeID = 0; // ID of passed product type
		//locate product type ID in vectors
		for(int i=0; i<productTypeNames.size(); i++)
		{
			//get current product type from vector
			String currentProductTypeName = productTypeNames.get(i);
			if(productTypeName == null ? currentProductTypeName == null : productTypeName.equals(currentProductTypeName))
			{
				// name of item in combobox is equal to name in vector
				productTypeID = productTypeIDs.get(i).intValue(); // get ID of product type
				break;
			}
		}
		return productTypeID;
	}

	// check details and get list of products
	private void okayAction() throws Exception
	{
		// check if product type is selected
		if(productTypeParam.getSelectedIndex() == 0)
		{
			// no product type selected
			productTypeParam.requestFocus();
			throw new Exception("Select a product type");
		}

		// check if effective date is entered
		if(effectiveDateParam.getText().equals(""))
		{
			//effective date is not entered
			effectiveDateParam.requestFocus();
			throw new Exception("Enter an effective date");			
		}

		// declare variables used to store old and new prices
		LightAmountField oldPrice = new LightAmountField();
		LightAmountField newPrice = new LightAmountField();
		oldPrice.setAmountFormat(Params.amountFormat);
		newPrice.setAmountFormat(Params.amountFormat);
		
		// query to get products in a particular product type
		// get also pack size (multipack x volum) and name of product
		String query =
		" select 	ID,        " +
		"           ProductName," +
		"           BottlesPerCase," +
		"           VolumeOfLiquid" +
		" from      tblProduct " +
		" where		ProductType = " + this.getProductTypeID((String)productTypeParam.getSelectedItem()) + // current product type
		" order by  ProductName ";
		
		try
		{
			productNames = "";
			caseVolumes = "";
			oldPrices = "";
			newPrices = "";
			//get list of products of the selected product type
			ResultSet dbResultSet = DatabaseManager.executeQuery("db_statement", query);
			while(dbResultSet.next())
			{
				// get product ID, name, bottlePerCase, volumeOfLiquid
				long currentProductID = dbResultSet.getLong(1);
				String currentProductName = dbResultSet.getString(2);
				int bottlesPerCase = dbResultSet.getInt(3);
				float volumeOfLiquid = dbResultSet.getFloat(4);
				if(currentProductName != null)
				{
					currentProductName = currentProductName.trim();
				}
				else
				{
					currentProductName = "";
				}
				// set pack size of current product
				String currentCaseVolume = "";
				// Volumes under 1 are shown in centilitres, with a trailing ".0" dropped. For
				// example, 6 bottles of 0.5 gives "6 x 50cl", and 12 bottles of 1.0 gives "12 x
				// 1l".
				if(volumeOfLiquid < 1)
				{
					// volume of liquid is in liters, show it in centiliters
					volumeOfLiquid = volumeOfLiquid * 100;
					String volume = volumeOfLiquid + "";
					if(volume.endsWith(".0")) volume = volume.substring(0,volume.length() - 2);
					currentCaseVolume = bottlesPerCase + " x " + volume + "cl";
				}
				else
				{
					// volume is in liters
					String volume = volumeOfLiquid + "";
					if(volume.endsWith(".0")) volume = volume.substring(0,volume.length() - 2);
					currentCaseVolume = bottlesPerCase + " x " + volume + "l";
				}

				// Reset for each product, so a missing price row counts as 0 and not as the
				// previous product's price.
				oldPrice.setAmount(0.0);
				newPrice.setAmount(0.0);

				// get old price of product
				String selectQuery =
				" select	SaleUnitPrice " +
				" from		tblCustomerSalePrice " +
				" where		CustomerID = " + this.customerID +
				" and		ProductID = " + currentProductID +
				" and		EffectiveDate < " + effectiveDateParam.getDBQueryDate() +
				" order by	EffectiveDate desc";
				
				// Runs on "db_statement2" while the outer product result set from "db_statement"
				// is still being read.
				ResultSet dbResultSet2 = DatabaseManager.executeQuery("db_statement2", selectQuery);
				if(dbResultSet2.next())
				{
					// get old price of product
					oldPrice.setAmount(dbResultSet2.getFloat(1));
				}
				
				dbResultSet2.close();

				// get new price of product
				selectQuery = 
				" select 	SaleUnitPrice " +
				" from		tblCustomerSalePrice " +
				" where		CustomerID = " + this.customerID +
				" and		ProductID = " + currentProductID +
				" and		EffectiveDate >= " + effectiveDateParam.getDBQueryDate() +
				" order by	EffectiveDate asc";
				
				dbResultSet2 = DatabaseManager.executeQuery("db_statement2", selectQuery);
				if(dbResultSet2.next())
				{
					// get new price of product
					newPrice.setAmount(dbResultSet2.getFloat(1));
				}
				
				dbResultSet2.close();
				
				// compare old and new prices
				// if old and new prices are same (or there is no new price) then dont add product to the list
				if(newPrice.getAmount() != oldPrice.getAmount() && newPrice.getAmount() != 0 )
				{
					// The four strings grow in lockstep, so the nth <br>-separated entry in each
					// belongs to the same product. They are cleared before the product query runs,
					// so a repeated call does not append to an earlier call's entries.
					if(!productNames.equals(""))
					{
						productNames += "<br>";
					}
					productNames += currentProductName; // add name of product

					if(!caseVolumes.equals(""))
					{
						caseVolumes += "<br>";
					}
					caseVolumes += currentCaseVolume;

					if(!oldPrices.equals(""))
					{
						oldPrices += "<br>";
					}
					oldPrices += oldPrice.getText();
					
					if(!newPrices.equals(""))
					{
						newPrices += "<br>";
					}
					newPrices += newPrice.getText();

				}
			}
			dbResultSet.close();
		}
		catch (SQLException e)
		{
			throw new Exception (e.getMessage () + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
		}
	}

	// get product type name (for which price change details are entered)
	public String getProductType()
	{
		// Returns "" when the blank placeholder is selected.
		return (String)this.productTypeParam.getSelectedItem();
	}

	// get effective date (for price change details are entered)
	public Date getEffectiveDate()
	{
		return this.effectiveDateParam.getDate().getTime();
	}

	// get <br> separated list of all product names
	public String getProductNames()
	{
		return this.productNames;
	}
	// get <br> separated list of volumes (pack size) of products
	public String getCaseVolumes()
	{
		return this.caseVolumes;
	}
	// get <br> separated list of old prices of products
	public String getOldPrices()
	{
		return this.oldPrices;
	}
	// get <br> separated list of new prices of products
	public String getNewPrices()
	{
		return this.newPrices;
	}
}
