/*
 * Seven address fields are loaded from, compared against and written back to tblAddress, keyed by
 * addressID. Call order matters: find or clear resets the ID and the saved snapshot, the user
 * edits, modified() compares the trimmed field texts with that snapshot, and save() inserts or
 * updates and takes a fresh snapshot. The lookup button and setAddress only replace the field
 * texts, so the ID of the loaded row is kept. Every SQLException is rethrown as a plain Exception
 * carrying the message, SQL state and vendor error code.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Title:		AddressDetails
 * Description:	Entry panel for one postal address (a row of tblAddress). The labels stand in a
 *				column, followed by labelSpacing pixels and the fields, so that the fields line up
 *				with the fields of the panel around it. The postcode button looks the address up
 *				through LookupAddress, which hands the chosen address back to showAddress.
 */
class AddressDetails extends JPanel
{
  private Object parent;
  /**
   * Owner for the lookup window when this panel does not sit inside a JFrame or EscapeDialog.
   */
  private JFrame parentFrame;
  private int labelSpacing;

  /**
   * Zero means no row is known yet, so save() inserts under a new ID.
   */
  private long addressID = 0;
  private TextField line1 = new TextField(30);
  private TextField line2 = new TextField(30);
  private TextField line3 = new TextField(30);
  private TextField town = new TextField(20);
  private TextField county = new TextField(20);
  private TextField postcode = new TextField(10);
  private TextField country = new TextField(20);
  private JButton lookupAddress = new JButton(Images.searchIcon);

  /**
   * The values last loaded or saved, in field order, which modified() compares with.
   */
  private String[] savedValues = {"","","","","","",""};

  AddressDetails(Object parent,JFrame parentFrame,int labelSpacing)
  {
    super();
    this.parent = parent;
    this.parentFrame = parentFrame;
    this.labelSpacing = labelSpacing;

    setupPanel();
  }

  private void setupPanel()
  {
    lookupAddress.setPreferredSize(new Dimension(20,20));
    lookupAddress.setToolTipText("Look up the address from the postcode");
    lookupAddress.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The wait cursor is shown only while lookupAddress() runs and is put back once it
        // returns.
        lookupAddress.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        lookupAddress();
        lookupAddress.setCursor(Cursor.getDefaultCursor());
      }
    });

    JPanel labelsPanel = new JPanel();
    // Both grids have seven rows; the row gaps differ by platform and look and feel so each label
    // keeps level with its field.
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      labelsPanel.setLayout(new GridLayout(7,0,0,10));
    else
      labelsPanel.setLayout(new GridLayout(7,0,0,7));
    labelsPanel.add(new JLabel("Address: "));
    // Two blank labels stand beside line2 and line3, so labels and fields keep the same seven-row
    // order.
    labelsPanel.add(new JLabel(""));
    labelsPanel.add(new JLabel(""));
    labelsPanel.add(new JLabel("Town: "));
    labelsPanel.add(new JLabel("County: "));
    labelsPanel.add(new JLabel("Postcode: "));
    labelsPanel.add(new JLabel("Country: "));

    JPanel postcodePanel = new JPanel();
    postcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    postcodePanel.add(postcode);
    postcodePanel.add(new JLabel("  "));
    postcodePanel.add(lookupAddress);

    JPanel fieldsPanel = new JPanel();
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      fieldsPanel.setLayout(new GridLayout(7,0,0,0));
    else
      fieldsPanel.setLayout(new GridLayout(7,0,0,3));
    // Each field is wrapped in a left-aligned FlowLayout panel so it keeps its column width
    // instead of stretching to the grid cell.
    fieldsPanel.add(fieldPanel(line1));
    fieldsPanel.add(fieldPanel(line2));
    fieldsPanel.add(fieldPanel(line3));
    fieldsPanel.add(fieldPanel(town));
    fieldsPanel.add(fieldPanel(county));
    fieldsPanel.add(postcodePanel);
    fieldsPanel.add(fieldPanel(country));

    setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    add(labelsPanel);
    add(Box.createHorizontalStrut(labelSpacing));
    add(fieldsPanel);
  }

  private JPanel fieldPanel(TextField field)
  {
    JPanel fieldPanel = new JPanel();
    fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    fieldPanel.add(field);
    return fieldPanel;
  }

  /**
   * Opens the lookup on the postcode typed. LookupAddress needs a JFrame or an EscapeDialog to sit
   * over: the window holding this panel where it is one, else the parent's frame.
   */
  private void lookupAddress()
  {
    // The window is found at call time because the panel may be placed in a frame or a dialog.
    Window window = SwingUtilities.getWindowAncestor(this);
    if(!(window instanceof JFrame) && !(window instanceof EscapeDialog))
      window = parentFrame;
    new LookupAddress(this,window,postcode.getText().trim());
  }

  /**
   * Called by LookupAddress with the address chosen.
   */
  public void showAddress(Address address)
  {
    setAddress(address);
  }

  public void init()
  {
    // Starting a new entry is the same as clearing: ID zero and an empty snapshot.
    clear();
  }

  public void clear()
  {
    addressID = 0;
    line1.setText("");
    line2.setText("");
    line3.setText("");
    town.setText("");
    county.setText("");
    postcode.setText("");
    country.setText("");
    // The snapshot is taken after the fields are emptied, so a freshly cleared panel reports not
    // modified.
    savedValues = getValues();
  }

  public void find(long addressID) throws Exception
  {
    // clear() sets addressID to 0, so the ID must be assigned after it.
    clear();
    this.addressID = addressID;

    try
    {
      PreparedStatement statement = DatabaseManager.prepareStatement("db",
        " select Line1," +
        "        Line2," +
        "        Line3," +
        "        Town," +
        "        County," +
        "        Postcode," +
        "        Country " +
        "from   tblAddress " +
        "where  ID = ?");
      try
      {
      statement.setLong(1,addressID);
      ResultSet resultSet = statement.executeQuery();
      try
      {
      // When no row matches, the fields stay empty but addressID keeps the value given; save()
      // then finds no row and inserts under a newly generated ID.
      if(resultSet.next())
      {
        setAddress(new Address(
          resultSet.getString(1),
          resultSet.getString(2),
          resultSet.getString(3),
          resultSet.getString(4),
          resultSet.getString(5),
          resultSet.getString(6),
          resultSet.getString(7)
        ));
      }
      }
      finally
      {
      resultSet.close();
      }
      }
      finally
      {
      statement.close();
      }
    }
    catch(SQLException ex)
    {
      throw new Exception(
        ex.getMessage() + " [" +
        ex.getSQLState() + "] " +
        "Database error code:" + ex.getErrorCode()
      );
    }
    // The snapshot is taken only after a successful load, so modified() is false until the user
    // edits.
    savedValues = getValues();
  }

  /**
   * Inserts the address, or updates it when it is already in tblAddress, and returns its ID. Does
   * not commit.
   */
  public long save() throws Exception
  {
    try
    {
      boolean insert = true;
      // An ID that no longer exists in tblAddress falls through to an insert.
      if(addressID != 0)
      {
        PreparedStatement select = DatabaseManager.prepareStatement("db","select 0 from tblAddress where ID = ?");
        try
        {
        select.setLong(1,addressID);
        ResultSet resultSet = select.executeQuery();
        try
        {
        if(resultSet.next()) insert = false;
        }
        finally
        {
        resultSet.close();
        }
        }
        finally
        {
        select.close();
        }
      }

      PreparedStatement statement;
      if(insert)
      {
        // The insert takes a fresh ID; the old nonzero ID, if any, is dropped.
        addressID = IDGenerator.getID("tblAddress","ID");
        statement = DatabaseManager.prepareStatement("db",
          " insert into tblAddress" +
          "   (Line1," +
          "    Line2," +
          "    Line3," +
          "    Town," +
          "    County," +
          "    Postcode," +
          "    Country," +
          "    ID) values (?,?,?,?,?,?,?,?)");
      }
      else
      {
        statement = DatabaseManager.prepareStatement("db",
          " update tblAddress set" +
          "    Line1 = ?," +
          "    Line2 = ?," +
          "    Line3 = ?," +
          "    Town = ?," +
          "    County = ?," +
          "    Postcode = ?," +
          "    Country = ? " +
          "where  ID = ?");
      }
      try
      {
      String[] values = getValues();
      // Both statements list the columns in getValues() order with ID last, so parameters 1 to 7
      // are the fields and 8 is the ID for either one.
      for(int i = 0;i < values.length;i++)
      {
        // An empty field is stored as NULL
        statement.setString(i + 1,values[i].equals("") ? null : values[i]);
      }
      statement.setLong(8,addressID);
      statement.executeUpdate();
      }
      finally
      {
      statement.close();
      }
    }
    catch(SQLException ex)
    {
      throw new Exception(
        ex.getMessage() + " [" +
        ex.getSQLState() + "] " +
        "Database error code:" + ex.getErrorCode()
      );
    }
    // Reached only when no exception was thrown, so a failed save leaves modified() true.
    savedValues = getValues();
    return addressID;
  }

  public boolean modified()
  {
    // Only the trimmed texts are compared, so typing trailing spaces does not count as a change,
    // for example "Leeds " against "Leeds".
    String[] values = getValues();
    for(int i = 0;i < values.length;i++)
    {
      if(!values[i].equals(savedValues[i])) return true;
    }
    return false;
  }

  /**
   * The listener goes to all seven text fields rather than to the panel, so key presses in any
   * field reach it.
   */
  public void addKeyListener(KeyListener l)
  {
    line1.addKeyListener(l);
    line2.addKeyListener(l);
    line3.addKeyListener(l);
    town.addKeyListener(l);
    county.addKeyListener(l);
    postcode.addKeyListener(l);
    country.addKeyListener(l);
  }

  /**
   * The address shown, with null for each empty field.
   */
  public Address getAddress()
  {
    // getValues returns a new array, so replacing its entries with null does not touch the
    // snapshot.
    String[] values = getValues();
    for(int i = 0;i < values.length;i++)
    {
      if(values[i].equals("")) values[i] = null;
    }
    return new Address(values[0],values[1],values[2],values[3],values[4],values[5],values[6]);
  }

  /**
   * Shows the address; the address ID stays, so a save writes over the address already held.
   */
  public void setAddress(Address address)
  {
    // A null part from the database or lookup is shown as an empty field.
    line1.setText(trim(address.getLine1()));
    line2.setText(trim(address.getLine2()));
    line3.setText(trim(address.getLine3()));
    town.setText(trim(address.getTown()));
    county.setText(trim(address.getCounty()));
    postcode.setText(trim(address.getPostcode()));
    country.setText(trim(address.getCountry()));
    // Puts the caret at the start so a long first line shows its beginning.
    line1.setCaretPosition(0);
  }

  private String[] getValues()
  {
    // The order here is the contract for savedValues, the SQL parameters and the Address
    // constructor arguments.
    return new String[] {
      line1.getText().trim(),
      line2.getText().trim(),
      line3.getText().trim(),
      town.getText().trim(),
      county.getText().trim(),
      postcode.getText().trim(),
      country.getText().trim()
    };
  }

  private static String trim(String value)
  {
    if(value == null) return "";
    return value.trim();
  }

  /**
   * Focus goes to the first address line rather than to the panel.
   */
  public void requestFocus()
  {
    line1.requestFocus();
  }
}
